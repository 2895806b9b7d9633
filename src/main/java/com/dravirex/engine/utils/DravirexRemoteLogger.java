/*
 * Provides a single Log(String) method whose body takes no action on the message.
 */
package com.dravirex.engine.utils;

public class DravirexRemoteLogger 
{
    public void Log(String message) 
    {
    }
}

/*
 * Plain data holder for one entry of a selectable list: an id, a title kept in the field tile, an
 * image given as a URL or a resource id, a description, a section number and header flags. The
 * two-argument constructor is the one subclasses use to build section header rows.
 */
package com.dravirex.engine.sentresbeans;

public class DravirexEngineBean 
{
	private String id;
	private String tile;
	private String imageURL;
	/**
	 * Starts at -1 rather than 0, so an entry whose resource was never set can be told apart.
	 */
	private int imageRES = -1;
	private boolean sectionHeader;
	private boolean extraLargeHeader;
	private int section;
	private String description;
	
	
	public DravirexEngineBean() 
	{
		this.sectionHeader = false;
		this.section = 0;
	}	
	
	/**
	 * Leaves id null and section at the int default 0.
	 */
	public DravirexEngineBean(String tile,boolean sectionHeader) 
	{
		this.tile = tile;
		this.sectionHeader=sectionHeader;
	}
	
	public DravirexEngineBean(String id) 
	{
		this.id = id;
	}
	
	/**
	 * One-way switch, since nothing here clears the flag again.
	 */
	public void setExtraLargeHeader()
	{
		this.extraLargeHeader = true;
	}
	
	/**
	 * The flag only counts for header entries; a plain entry with the flag set still reports
	 * false.
	 */
	public boolean isExtraLargeHeader()
	{
		return isSectionHeader() && this.extraLargeHeader;
	}
		
	public void setId(String id) 
	{
		this.id = id;
	}
	
	public String getId() 
	{
		return id;
	}
	
	public void setImageRes(int res) 
	{
		this.imageRES= res;
	}
	
	public int getImageRES() 
	{
		return this.imageRES;
	}
	
	public String getImageURL() 
	{
		return imageURL;
	}

	public void setImageURL(String imageURL) 
	{
		this.imageURL = imageURL;
	}

	public String getTile() 
	{
		return tile;
	}

	public void setTile(String tile) 
	{
		this.tile = tile;
	}	
	
	public void setSectionHeader(boolean section) 
	{
		this.sectionHeader = section;
	}
	
	public boolean isSectionHeader() 
	{
		return sectionHeader;
	}
	
	public void setSection(int section) 
	{
		this.section = section;
	}

	public int getSection() 
	{
		return section;
	}
	
	public void setDescription(String description) 
	{
		this.description = description;
	}
	
	public String getDescription() 
	{
		return description;
	}
	
	@Override
    public String toString() 
	{
        return "DravirexBean [tile=" + tile +"id=" + id + "]";
    }
}

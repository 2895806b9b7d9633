-- Applied on top of data.sql for the server's newer content DB only: a newer version, one more tour and POI.
UPDATE DRAVIREX_UPDATE SET LAST_UPDATE = '20240615000000';
INSERT INTO DRAVIREX_TOURS (ID, SUBREGION_ID, TOUR_SUBCATEGORY_ID, TIME_REQUIRED, DISTANCE, ALTITUDE, ELEVATION_MAX,
	DIFFICULTY_LEVEL, FITNESS, TECHNICS, EXPERIENCE, LANDSCAPE, VOTES_TOTAL, LAT, LNG) VALUES
(105, 23, 32, 90, 28.0, 450, 430, 1, 2, 1, 1, 4, 0, 46.414, 11.243);
INSERT INTO DRAVIREX_TOURS_TRANSLATION (ID, LANG, TITLE, TEASER_STRING, SHORT_TEXT, STARTING_POINT, TARGET_POINT,
	DESCRIPTION, VARIANT, SPECIFICITY, DIRECTIONS, PARKING, PUBLIC_TRANSPORTATION, EQUIPMENT, MAP) VALUES
(105, 'de', 'Kalterer-See-Runde', 'Flach durch die Weinberge', 'Von Kaltern zum See und nach Tramin.', 'Kaltern', 'Kaltern',
	'Leichte Runde mit Badepause am Kalterer See.', '', '', 'Über die Weinstraße nach Kaltern.', 'Parkplatz am Marktplatz.', 'Bus 131 ab Bozen.', 'Badesachen.', ''),
(105, 'it', 'Giro del Lago di Caldaro', 'In piano tra i vigneti', 'Da Caldaro al lago e a Termeno.', 'Caldaro', 'Caldaro',
	'Giro facile con sosta bagno al Lago di Caldaro.', '', '', 'Per la strada del vino fino a Caldaro.', 'Parcheggio in piazza.', 'Autobus 131 da Bolzano.', 'Costume da bagno.', '');
INSERT INTO WAYPOINTS VALUES
(105, 46.414, 11.243, 425), (105, 46.387, 11.261, 215), (105, 46.343, 11.242, 276), (105, 46.37, 11.235, 430), (105, 46.414, 11.243, 425);
INSERT INTO DRAVIREX_POIS (ID, SUBREGION_ID, ALTITUDE, LAT, LNG) VALUES (211, 23, 220, 46.388, 11.26);
INSERT INTO DRAVIREX_POIS_TRANSLATION (ID, LANG, TITLE, TEASER_STRING, SHORT_TEXT, DESCRIPTION) VALUES
(211, 'de', 'Eisdiele am See', 'Eis nach der Runde', 'Direkt am Badestrand.', 'Hausgemachtes Eis aus Südtiroler Milch.'),
(211, 'it', 'Gelateria al lago', 'Gelato dopo il giro', 'Direttamente al lido.', 'Gelato artigianale con latte altoatesino.');
INSERT INTO DRAVIREX_POI_SUBCATEGORY VALUES (211, 72, 1);
INSERT INTO DRAVIREX_TOURS_POIS VALUES (105, 204), (105, 206), (105, 211);
INSERT INTO DRAVIREX_POIS_POIS VALUES (211, 206), (206, 211);

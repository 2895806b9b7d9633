-- Sample content, made up for this app: road-bike tours and POIs in South Tyrol / Dolomites.
-- Id ranges: regions 1-2, subregions 21-24, categories 3-11, subcategories 8 and 31-111,
-- tours 101-, POIs 201-, articles 301-, books 401, authors 501, main topics 601-.
-- Publish states, photos, tracks, R-tree boxes and search rows are added by derived.sql.
INSERT INTO DRAVIREX_UPDATE VALUES ('20240501000000');

INSERT INTO DRAVIREX_REGION VALUES (1), (2);
INSERT INTO DRAVIREX_REGION_TRANSLATION VALUES
(1, 'de', 'Dolomiten', 'Pässe und Felstürme', 'Die großen Pässe rund um Sella und Gadertal.', 'Die Dolomiten bieten Pässe über 2000 m mit gut ausgebauten Straßen.'),
(1, 'it', 'Dolomiti', 'Passi e torri di roccia', 'I grandi passi intorno al Sella e alla Val Badia.', 'Le Dolomiti offrono passi oltre i 2000 m su strade ben tenute.'),
(2, 'de', 'Bozen und Umgebung', 'Wein, Seen und Hochplateaus', 'Rund um Bozen zwischen Überetsch und Ritten.', 'Milde Täler, Weinberge und kurze, steile Anstiege.'),
(2, 'it', 'Bolzano e dintorni', 'Vino, laghi e altipiani', 'Intorno a Bolzano tra Oltradige e Renon.', 'Valli miti, vigneti e salite brevi ma ripide.');
INSERT INTO DRAVIREX_SUBREGION VALUES (21), (22), (23), (24);
INSERT INTO DRAVIREX_REGION_SUBREGION VALUES (1, 21), (1, 22), (2, 23), (2, 24);
INSERT INTO DRAVIREX_SUBREGION_TYPES VALUES (21, 'area'), (22, 'area'), (23, 'area'), (24, 'area');
INSERT INTO DRAVIREX_SUBREGION_TRANSLATION VALUES
(21, 'de', 'Gröden', 'Tal der Sellaronda', 'Wolkenstein ist Start vieler Passrunden.', 'Gröden liegt am Fuß von Sella und Langkofel.'),
(21, 'it', 'Val Gardena', 'La valle del Sellaronda', 'Selva è il punto di partenza di molti giri dei passi.', 'La Val Gardena si trova ai piedi del Sella e del Sassolungo.'),
(22, 'de', 'Gadertal', 'Zwischen Grödner Joch und Würzjoch', 'Corvara und Kolfuschg liegen mitten in der Passwelt.', 'Das Gadertal verbindet mehrere bekannte Pässe.'),
(22, 'it', 'Val Badia', 'Tra Passo Gardena e Passo delle Erbe', 'Corvara e Colfosco sono nel cuore dei passi.', 'La Val Badia collega diversi passi famosi.'),
(23, 'de', 'Überetsch', 'Weinstraße und Kalterer See', 'Flache Runden und der Anstieg zum Mendelpass.', 'Das Überetsch liegt südwestlich von Bozen.'),
(23, 'it', 'Oltradige', 'Strada del vino e Lago di Caldaro', 'Giri pianeggianti e la salita al Passo della Mendola.', 'L''Oltradige si trova a sud-ovest di Bolzano.'),
(24, 'de', 'Ritten', 'Hochplateau über Bozen', 'Aussichtsreiche Straßen auf über 1000 m.', 'Der Ritten bietet Blicke auf die Dolomiten.'),
(24, 'it', 'Renon', 'Altipiano sopra Bolzano', 'Strade panoramiche oltre i 1000 m.', 'Il Renon offre viste sulle Dolomiti.');
INSERT INTO DRAVIREX_REGION_TILES VALUES (0, 219366400);

INSERT INTO DRAVIREX_CATEGORY VALUES
(3, 'b', '#B30B21', 1), (6, 'f', '#3A6EA5', 2), (7, 'd', '#D98E04', 3),
(8, 'e', '#3C8D2F', 4), (9, 'e', '#7A4EA3', 5), (11, 't', '#5B5B5B', 6);
INSERT INTO DRAVIREX_CATEGORY_TRANSLATION VALUES
(3, 'de', 'Rennradtouren'), (3, 'it', 'Giri in bici da corsa'), (6, 'de', 'Übernachten'), (6, 'it', 'Pernottare'),
(7, 'de', 'Einkehr'), (7, 'it', 'Ristoro'), (8, 'de', 'Natur'), (8, 'it', 'Natura'),
(9, 'de', 'Kultur'), (9, 'it', 'Cultura'), (11, 'de', 'Shops'), (11, 'it', 'Negozi');
INSERT INTO DRAVIREX_SUBCATEGORY VALUES
(31, 'b', 3), (32, 'b', 3), (8, 'b', 3), (61, 'f', 6), (62, 'f', 6), (71, 'd', 7), (72, 'd', 7),
(81, 'e', 8), (91, 'e', 9), (111, 't', 11);
INSERT INTO DRAVIREX_CATEGORY_SUBCATEGORY SELECT MOBILE_CATEGORY_ID, ID FROM DRAVIREX_SUBCATEGORY;
INSERT INTO DRAVIREX_SUBCATEGORY_TRANSLATION VALUES
(31, 'de', 'Klassiker', 'Die großen Runden', 'Lange Touren über mehrere Pässe.', 'Für trainierte Fahrer mit Ausdauer.'),
(31, 'it', 'Classici', 'I grandi giri', 'Lunghi giri su più passi.', 'Per ciclisti allenati e resistenti.'),
(32, 'de', 'Genussrunden', 'Kurz und aussichtsreich', 'Mittlere Runden mit Einkehr.', 'Ideal für einen halben Tag.'),
(32, 'it', 'Giri panoramici', 'Brevi e panoramici', 'Giri medi con sosta.', 'Ideali per mezza giornata.'),
(8, 'de', 'Passhöhen', 'Ein Pass als Ziel', 'Einzelne Passhöhen ohne festgelegte Route.', 'Anfahrt aus beiden Tälern möglich.'),
(8, 'it', 'Valichi', 'Un passo come meta', 'Singoli valichi senza percorso fisso.', 'Salita possibile da entrambe le valli.'),
(61, 'de', 'Hotels', 'Radfreundliche Hotels', 'Mit Radkeller und Werkstatt.', 'Frühstück ab 7 Uhr.'),
(61, 'it', 'Hotel', 'Hotel per ciclisti', 'Con deposito bici e officina.', 'Colazione dalle 7.'),
(62, 'de', 'Pensionen', 'Klein und familiär', 'Einfache Zimmer an der Strecke.', 'Günstig übernachten.'),
(62, 'it', 'Pensioni', 'Piccole e familiari', 'Camere semplici lungo il percorso.', 'Pernottare a buon prezzo.'),
(71, 'de', 'Restaurants', 'Essen am Pass', 'Warme Küche für Radfahrer.', 'Mittags durchgehend geöffnet.'),
(71, 'it', 'Ristoranti', 'Mangiare al passo', 'Cucina calda per ciclisti.', 'A pranzo orario continuato.'),
(72, 'de', 'Bars', 'Kaffee und Kuchen', 'Kurze Pause unterwegs.', 'Mit Wasser zum Nachfüllen.'),
(72, 'it', 'Bar', 'Caffè e dolci', 'Breve pausa lungo il giro.', 'Con acqua per le borracce.'),
(81, 'de', 'Naturdenkmäler', 'Sehenswerte Natur', 'Seen und Erdpyramiden.', 'Kurzer Abstecher vom Rad.'),
(81, 'it', 'Monumenti naturali', 'Natura da vedere', 'Laghi e piramidi di terra.', 'Breve deviazione dalla bici.'),
(91, 'de', 'Burgen und Schlösser', 'Geschichte am Weg', 'Burgen über dem Etschtal.', 'Mit Museum und Ausschank.'),
(91, 'it', 'Castelli', 'Storia lungo la strada', 'Castelli sopra la Val d''Adige.', 'Con museo e mescita.'),
(111, 'de', 'Radgeschäfte', 'Service und Verleih', 'Ersatzteile und Reparatur.', 'Auch Leihräder.'),
(111, 'it', 'Negozi di bici', 'Assistenza e noleggio', 'Ricambi e riparazioni.', 'Anche bici a noleggio.');

-- TIME_REQUIRED in minutes, DISTANCE km, ALTITUDE = ascent m, ELEVATION_MAX m; LAT/LNG = start.
INSERT INTO DRAVIREX_TOURS (ID, SUBREGION_ID, TOUR_SUBCATEGORY_ID, TIME_REQUIRED, DISTANCE, ALTITUDE, ELEVATION_MAX,
	DIFFICULTY_LEVEL, FITNESS, TECHNICS, EXPERIENCE, LANDSCAPE, VOTES_TOTAL, LAT, LNG) VALUES
(101, 21, 31, 240, 53.5, 1780, 2239, 3, 5, 3, 4, 5, 12, 46.556, 11.761),
(102, 23, 31, 150, 38.0, 1000, 1363, 2, 4, 2, 3, 4, 7, 46.456, 11.26),
(103, 24, 32, 210, 45.0, 1250, 1221, 2, 3, 2, 2, 4, 5, 46.498, 11.354),
(104, 22, 8, 90, 16.0, 1000, 2006, 3, 4, 2, 3, 5, 3, 46.665, 11.856);
INSERT INTO DRAVIREX_TOURS_TRANSLATION (ID, LANG, TITLE, TEASER_STRING, SHORT_TEXT, STARTING_POINT, TARGET_POINT,
	DESCRIPTION, VARIANT, SPECIFICITY, DIRECTIONS, PARKING, PUBLIC_TRANSPORTATION, EQUIPMENT, MAP) VALUES
(101, 'de', 'Sellaronda', 'Vier Pässe an einem Tag', 'Die Runde um die Sellagruppe.', 'Wolkenstein', 'Wolkenstein',
	'Über Grödner Joch, Campolongo, Pordoi und Sellajoch zurück nach Wolkenstein.', 'Auch im Uhrzeigersinn möglich.',
	'An autofreien Radtagen sind die Pässe gesperrt.', 'Über die Grödner Straße nach Wolkenstein.', 'Parkplatz Dantercepies.',
	'Bus 350 ab Bozen.', 'Windjacke und Licht für die Tunnel.', 'Wanderkarte 1:25000, Blatt 05.'),
(101, 'it', 'Sellaronda', 'Quattro passi in un giorno', 'Il giro intorno al gruppo del Sella.', 'Selva', 'Selva',
	'Per Passo Gardena, Campolongo, Pordoi e Passo Sella si torna a Selva.', 'Possibile anche in senso orario.',
	'Nelle giornate senza auto i passi sono chiusi al traffico.', 'Per la strada della Val Gardena fino a Selva.', 'Parcheggio Dantercepies.',
	'Autobus 350 da Bolzano.', 'Giacca antivento e luce per le gallerie.', 'Carta escursionistica 1:25000, foglio 05.'),
(102, 'de', 'Mendelpass ab Eppan', 'Der Hausberg des Überetsch', 'Durch die Weinberge hinauf zum Mendelpass.', 'Eppan', 'Eppan',
	'Von Eppan nach Kaltern und in vielen Kehren zum Pass. Rückfahrt auf gleichem Weg.', '', '',
	'Über die Weinstraße nach Eppan.', 'Parkplatz am Rathaus.', 'Bus 131 ab Bozen.', 'Helm und Windweste.', ''),
(102, 'it', 'Passo della Mendola da Appiano', 'La salita di casa dell''Oltradige', 'Tra i vigneti fino al Passo della Mendola.', 'Appiano', 'Appiano',
	'Da Appiano a Caldaro e con molti tornanti fino al passo. Ritorno sulla stessa strada.', '', '',
	'Per la strada del vino fino ad Appiano.', 'Parcheggio al municipio.', 'Autobus 131 da Bolzano.', 'Casco e gilet antivento.', ''),
(103, 'de', 'Rittner Runde', 'Panorama über Bozen', 'Von Bozen hinauf nach Klobenstein und Oberbozen.', 'Bozen', 'Bozen',
	'Steiler Anstieg über Unterinn, danach flach über das Hochplateau und Abfahrt über Signat.', 'Rückfahrt mit der Rittner Seilbahn.', '',
	'Start am Bahnhof Bozen.', 'Parkhaus Bahnhof.', 'Zug bis Bozen.', 'Trinkflaschen, im Sommer heiß.', ''),
(103, 'it', 'Giro del Renon', 'Panorama su Bolzano', 'Da Bolzano su fino a Collalbo e Soprabolzano.', 'Bolzano', 'Bolzano',
	'Salita ripida per Auna di Sotto, poi pianeggiante sull''altipiano e discesa per Signato.', 'Ritorno con la funivia del Renon.', '',
	'Partenza alla stazione di Bolzano.', 'Parcheggio stazione.', 'Treno fino a Bolzano.', 'Borracce, d''estate fa caldo.', ''),
(104, 'de', 'Würzjoch', 'Stiller Pass zwischen zwei Tälern', 'Auffahrt aus dem Gadertal oder aus Villnöss.', 'St. Martin in Thurn', 'Würzjoch',
	'Schmale, ruhige Straße mit Blick auf den Peitlerkofel.', '', '', 'Durch das Gadertal nach St. Martin.', 'Parkplatz am Pass.', '', 'Warme Kleidung für die Abfahrt.', ''),
(104, 'it', 'Passo delle Erbe', 'Passo tranquillo tra due valli', 'Salita dalla Val Badia o dalla Val di Funes.', 'San Martino in Badia', 'Passo delle Erbe',
	'Strada stretta e tranquilla con vista sul Sass de Putia.', '', '', 'Per la Val Badia fino a San Martino.', 'Parcheggio al passo.', '', 'Abiti caldi per la discesa.', '');

-- Track waypoints (lat, lng, elevation m) in order; build.py turns them into track files.
CREATE TEMP TABLE WAYPOINTS (TOUR_ID INTEGER, LAT REAL, LNG REAL, ELE INTEGER);
INSERT INTO WAYPOINTS VALUES
(101, 46.556, 11.761, 1563), (101, 46.549, 11.807, 2121), (101, 46.554, 11.860, 1645), (101, 46.549, 11.873, 1568),
(101, 46.518, 11.874, 1875), (101, 46.497, 11.875, 1602), (101, 46.487, 11.813, 2239), (101, 46.498, 11.768, 1850),
(101, 46.508, 11.758, 2218), (101, 46.533, 11.765, 1800), (101, 46.556, 11.761, 1563),
(102, 46.456, 11.26, 416), (102, 46.414, 11.243, 425), (102, 46.416, 11.225, 700), (102, 46.4233, 11.2018, 1363),
(102, 46.416, 11.225, 700), (102, 46.414, 11.243, 425), (102, 46.456, 11.26, 416),
(103, 46.498, 11.354, 262), (103, 46.504, 11.378, 290), (103, 46.518, 11.421, 900), (103, 46.54, 11.461, 1154),
(103, 46.528, 11.41, 1221), (103, 46.513, 11.396, 850), (103, 46.498, 11.354, 262);

INSERT INTO DRAVIREX_POIS (ID, SUBREGION_ID, POI_COM, ALTITUDE, STARS, STREET, ZIP_CODE, CITY, PHONE_NR, MOBILE_NR, EMAIL, LAT, LNG, VOTES_TOTAL) VALUES
(201, 21, 1, 1563, 4, 'Meisulesstraße 12', '39048', 'Wolkenstein / Selva', '+39 0471 000201', '+39 333 0000201', 'info@sellablick.example', 46.5575, 11.758, 9),
(202, 22, 0, 1568, 0, '', '', '', '', '', '', 46.55, 11.874, 2),
(203, 21, 0, 2121, 0, '', '', '', '', '', '', 46.5495, 11.8075, 6),
(204, 23, 0, 425, 0, '', '', '', '', '', '', 46.4145, 11.244, 3),
(205, 24, 0, 1000, 0, '', '', '', '', '', '', 46.538, 11.437, 4),
(206, 23, 0, 215, 0, '', '', '', '', '', '', 46.387, 11.261, 8),
(207, 24, 0, 300, 0, '', '', '', '', '', '', 46.5215, 11.356, 5),
(208, 23, 0, 356, 0, '', '', '', '', '', '', 46.483, 11.295, 1),
(209, 21, 0, 1563, 0, '', '', '', '', '', '', 46.5555, 11.762, 0),
(210, 23, 0, 416, 0, '', '', '', '', '', '', 46.4565, 11.259, 2);
INSERT INTO DRAVIREX_POIS_TRANSLATION (ID, LANG, TITLE, TEASER_STRING, SHORT_TEXT, DESCRIPTION, SECONDARY_TEXT_PREVIEW) VALUES
(201, 'de', 'Hotel Sellablick', 'Radhotel in Wolkenstein', 'Mit Radkeller, Werkstatt und Wäscheservice.', 'Familiengeführtes Haus direkt an der Sellaronda.', 'Geführte Touren jeden Dienstag.'),
(201, 'it', 'Hotel Vista Sella', 'Bike hotel a Selva', 'Con deposito bici, officina e lavanderia.', 'Casa a conduzione familiare sul Sellaronda.', 'Giri guidati ogni martedì.'),
(202, 'de', 'Pension Pralongià', 'Ruhig in Corvara', 'Sechs Zimmer mit Frühstück.', 'Kleine Pension am Ortsrand mit Garage für Räder.', ''),
(202, 'it', 'Pensione Pralongià', 'Tranquilla a Corvara', 'Sei camere con colazione.', 'Piccola pensione ai margini del paese con garage per bici.', ''),
(203, 'de', 'Restaurant Grödner Joch', 'Einkehr auf 2121 m', 'Knödel und Apfelstrudel am Pass.', 'Sonnenterrasse mit Blick auf die Sella.', ''),
(203, 'it', 'Ristorante Passo Gardena', 'Sosta a 2121 m', 'Canederli e strudel al passo.', 'Terrazza al sole con vista sul Sella.', ''),
(204, 'de', 'Radlerbar Kaltern', 'Espresso am Marktplatz', 'Treffpunkt vor dem Mendelpass.', 'Kleine Bar mit Radständer und Trinkwasser.', ''),
(204, 'it', 'Bar dei ciclisti Caldaro', 'Espresso in piazza', 'Ritrovo prima del Passo della Mendola.', 'Piccolo bar con rastrelliera e acqua potabile.', ''),
(205, 'de', 'Erdpyramiden am Ritten', 'Säulen aus Lehm', 'Kurzer Fußweg ab Lengmoos.', 'Die Erdpyramiden entstanden aus eiszeitlichem Moränenlehm.', ''),
(205, 'it', 'Piramidi di terra del Renon', 'Colonne di argilla', 'Breve passeggiata da Longomoso.', 'Le piramidi sono nate dall''argilla delle morene glaciali.', ''),
(206, 'de', 'Kalterer See', 'Der wärmste Badesee der Alpen', 'Rundweg und Badestrand.', 'Der See liegt inmitten von Weinbergen.', ''),
(206, 'it', 'Lago di Caldaro', 'Il lago balneabile più caldo delle Alpi', 'Sentiero intorno e lido.', 'Il lago si trova in mezzo ai vigneti.', ''),
(207, 'de', 'Schloss Runkelstein', 'Die Bilderburg', 'Burg mit Wandmalereien bei Bozen.', 'Die Fresken zeigen höfisches Leben um 1400.', ''),
(207, 'it', 'Castel Roncolo', 'Il maniero illustrato', 'Castello affrescato presso Bolzano.', 'Gli affreschi mostrano la vita di corte intorno al 1400.', ''),
(208, 'de', 'Schloss Sigmundskron', 'Burg über der Etsch', 'Mit Museum über die Berge.', 'Die Burganlage liegt auf einem Porphyrfelsen.', ''),
(208, 'it', 'Castel Firmiano', 'Castello sopra l''Adige', 'Con museo sulla montagna.', 'Il castello sorge su una roccia di porfido.', ''),
(209, 'de', 'Radsport Dolomit', 'Service in Wolkenstein', 'Reparatur und Leihräder.', 'Werkstatt mit Ersatzteilen für Rennräder.', ''),
(209, 'it', 'Sport bici Dolomiti', 'Assistenza a Selva', 'Riparazioni e noleggio.', 'Officina con ricambi per bici da corsa.', ''),
(210, 'de', 'Bike Service Eppan', 'Werkstatt an der Weinstraße', 'Schnelle Hilfe bei Pannen.', 'Kleiner Laden mit Schläuchen, Reifen und Gels.', ''),
(210, 'it', 'Servizio bici Appiano', 'Officina sulla strada del vino', 'Aiuto rapido in caso di guasti.', 'Piccolo negozio con camere d''aria, copertoni e gel.', '');
INSERT INTO DRAVIREX_POI_SUBCATEGORY VALUES
(201, 61, 1), (202, 62, 1), (203, 71, 1), (204, 72, 1), (205, 81, 1), (206, 81, 1), (207, 91, 1), (208, 91, 1),
(209, 111, 1), (210, 111, 1);

INSERT INTO DRAVIREX_TOURS_POIS VALUES
(101, 201), (101, 202), (101, 203), (101, 209), (102, 204), (102, 206), (102, 208), (102, 210),
(103, 205), (103, 207), (104, 202);
INSERT INTO DRAVIREX_POIS_POIS VALUES
(201, 203), (201, 209), (202, 201), (203, 201), (203, 202), (204, 206), (204, 210), (205, 207),
(206, 204), (206, 208), (207, 205), (208, 206), (209, 201), (210, 204), (210, 208);

-- ARTICLE_TYPE holds the language the article is listed in (the nearby query binds the language).
INSERT INTO DRAVIREX_ARTICLES VALUES (301, 'de', 4), (302, 'de', 2), (303, 'it', 3), (304, 'it', 1);
INSERT INTO DRAVIREX_ARTICLE_TRANSLATIONS VALUES
(301, 'de', 'Ein Tag an der Sella', 'Früh starten lohnt sich: vor neun Uhr sind die Pässe fast leer.', 'Erfahrungsbericht', 'Vier Pässe, ein Tag.', 'Touren'),
(301, 'it', 'Una giornata al Sella', 'Partire presto conviene: prima delle nove i passi sono quasi vuoti.', 'Racconto', 'Quattro passi, un giorno.', 'Giri'),
(302, 'de', 'Radeln an der Weinstraße', 'Zwischen Eppan und Kaltern warten kurze Anstiege und viele Einkehrmöglichkeiten.', 'Tipp', 'Genuss im Überetsch.', 'Touren'),
(302, 'it', 'In bici sulla strada del vino', 'Tra Appiano e Caldaro brevi salite e tante soste.', 'Consiglio', 'Piacere in Oltradige.', 'Giri'),
(303, 'de', 'Sellaronda für Einsteiger', 'Mit guter Einteilung schafft man die Runde auch ohne Rennen.', 'Ratgeber', 'Tempo einteilen.', 'Touren'),
(303, 'it', 'Sellaronda per principianti', 'Con il giusto ritmo il giro si fa anche senza gareggiare.', 'Guida', 'Dosare le forze.', 'Giri'),
(304, 'de', 'Mendelpass im Herbst', 'Im Oktober färben sich die Weinberge und die Straße ist ruhig.', 'Jahreszeit', 'Herbstfarben.', 'Touren'),
(304, 'it', 'La Mendola in autunno', 'In ottobre i vigneti cambiano colore e la strada è tranquilla.', 'Stagione', 'Colori d''autunno.', 'Giri');
INSERT INTO DRAVIREX_ARTICLES_TOURS VALUES (301, 101), (303, 101), (302, 102), (304, 102);
INSERT INTO DRAVIREX_ARTICLES_POIS VALUES
(301, 201), (301, 203), (303, 201), (303, 203), (302, 204), (302, 206), (304, 204), (304, 206);

INSERT INTO DRAVIREX_BOOKS VALUES
(401, 'de', 'Rennradführer Südtirol', 'Verlag Bergstraße'), (401, 'it', 'Guida bici da corsa Alto Adige', 'Edizioni Montagna');
INSERT INTO DRAVIREX_BOOKS_TOUR VALUES (401, 101), (401, 102);
INSERT INTO DRAVIREX_AUTHOR VALUES (501, 'Anna Pichler');
INSERT INTO DRAVIREX_AUTHOR_BOOKS VALUES (501, 401);

-- Hotel screens (main topics) of POI 201; image URLs are set by derived.sql.
INSERT INTO DRAVIREX_MAIN_TOPICS (ID, POI_ID, MAIN_TOPIC_TYPE) VALUES
(601, 201, 'rooms_and_kitchen'), (602, 201, 'rooms_and_kitchen'), (603, 201, 'recreation'), (604, 201, 'recreation');
INSERT INTO DRAVIREX_MAIN_TOPIC_TRANSLATIONS VALUES
(601, 'de', 'Zimmer', 'Helle Zimmer mit Balkon zur Sella.', 'Ruhig schlafen'),
(601, 'it', 'Camere', 'Camere luminose con balcone verso il Sella.', 'Dormire tranquilli'),
(602, 'de', 'Küche', 'Pasta am Abend, großes Frühstück am Morgen.', 'Energie für den Pass'),
(602, 'it', 'Cucina', 'Pasta la sera, colazione abbondante al mattino.', 'Energia per il passo'),
(603, 'de', 'Sauna', 'Finnische Sauna und Ruheraum nach der Tour.', 'Erholung'),
(603, 'it', 'Sauna', 'Sauna finlandese e sala relax dopo il giro.', 'Relax'),
(604, 'de', 'Massage', 'Sportmassage für Beine und Rücken.', 'Lockere Beine'),
(604, 'it', 'Massaggio', 'Massaggio sportivo per gambe e schiena.', 'Gambe sciolte');

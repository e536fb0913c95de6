-- WebTop main database: first data (run after webtop-init.sql, in the same line-by-line form).

-- The domain: internet domain example.com, enabled, WebTop authentication (users and
-- credentials of this database)
INSERT INTO domains (iddomain, description, domain, authuri, "order", enabled, case_sensitive_auth, users_management, user_auto_creation, wt_adv_security, adminldap_as_full_dn)
	VALUES ('demo', 'Demo', 'example.com', 'webtop://localhost', 1, 'T', FALSE, FALSE, FALSE, FALSE, FALSE);

-- The administrator (security level 9, every service) and an ordinary user (level 1)
INSERT INTO users (iddomain, login, username, user_type, password, passwordtype, email, theme, color, language, country, security_level, isadmin, syncenabled, firstname, lastname)
	VALUES ('demo', 'admin', 'Administrator', 'U', 'admin', 'PLAIN', 'admin@example.com', 'win', 'blue', 'en', 'EN', 9, 'Y', 'N', 'Administrator', 'Administrator');
INSERT INTO users (iddomain, login, username, user_type, password, passwordtype, email, theme, color, language, country, security_level, isadmin, syncenabled, firstname, lastname)
	VALUES ('demo', 'user', 'Demo User', 'U', 'user', 'PLAIN', 'user@example.com', 'win', 'blue', 'en', 'EN', 1, 'N', 'N', 'Demo', 'User');

-- Their principals (name is the bare login), credentials and principal settings
INSERT INTO principals (iddomain, name, description) VALUES ('demo', 'admin', 'Administrator');
INSERT INTO principals (iddomain, name, description) VALUES ('demo', 'user', 'Demo User');
INSERT INTO credentials (idprincipal, credential, algorithm)
	SELECT idprincipal, 'admin', 'PLAIN' FROM principals WHERE (iddomain = 'demo') AND (name = 'admin');
INSERT INTO credentials (idprincipal, credential, algorithm)
	SELECT idprincipal, 'user', 'PLAIN' FROM principals WHERE (iddomain = 'demo') AND (name = 'user');
INSERT INTO usersettings (idprincipal, theme, color, language, country)
	SELECT idprincipal, 'win', 'blue', 'en', 'EN' FROM principals WHERE (iddomain = 'demo') AND (name IN ('admin', 'user'));

-- One row for every service class
INSERT INTO serviceclasses (name, classname, url, urlauth, oldname, hidden, "order") VALUES ('vfs', 'com.evvivio.webtop.vfs.VFSService', NULL, NULL, NULL, 'false', 1);
INSERT INTO serviceclasses (name, classname, url, urlauth, oldname, hidden, "order") VALUES ('term', 'com.evvivio.webtop.term.TermService', NULL, NULL, NULL, 'false', 2);
INSERT INTO serviceclasses (name, classname, url, urlauth, oldname, hidden, "order") VALUES ('tracking', 'com.evvivio.webtop.tracking.TrackingService', NULL, NULL, NULL, 'false', 3);
INSERT INTO serviceclasses (name, classname, url, urlauth, oldname, hidden, "order") VALUES ('newsletter', 'com.evvivio.webtop.newsletter.NewsletterService', NULL, NULL, NULL, 'false', 4);
INSERT INTO serviceclasses (name, classname, url, urlauth, oldname, hidden, "order") VALUES ('ilpronto', 'com.evvivio.webtop.ilpronto.IlProntoService', NULL, NULL, NULL, 'false', 5);
INSERT INTO serviceclasses (name, classname, url, urlauth, oldname, hidden, "order") VALUES ('schedehtml', 'com.evvivio.webtop.schedehtml.SchedeHtmlService', NULL, NULL, NULL, 'false', 6);
INSERT INTO serviceclasses (name, classname, url, urlauth, oldname, hidden, "order") VALUES ('sis', 'com.evvivio.webtop.sis.SisService', NULL, NULL, NULL, 'false', 7);
INSERT INTO serviceclasses (name, classname, url, urlauth, oldname, hidden, "order") VALUES ('xstorage', 'com.evvivio.webtop.sis.XStorageService', NULL, NULL, NULL, 'false', 8);
INSERT INTO serviceclasses (name, classname, url, urlauth, oldname, hidden, "order") VALUES ('timetable', 'com.evvivio.webtop.timetable.TimetableService', NULL, NULL, NULL, 'false', 9);
INSERT INTO serviceclasses (name, classname, url, urlauth, oldname, hidden, "order") VALUES ('integra', 'com.evvivio.webtop.integra.IntegraService', NULL, NULL, NULL, 'false', 10);
INSERT INTO serviceclasses (name, classname, url, urlauth, oldname, hidden, "order") VALUES ('meetings', 'com.evvivio.webtop.meetings.MeetingsService', NULL, NULL, NULL, 'false', 11);
INSERT INTO serviceclasses (name, classname, url, urlauth, oldname, hidden, "order") VALUES ('sitebuilder', 'com.evvivio.webtop.sitebuilder.SiteBuilderService', NULL, NULL, NULL, 'false', 12);
INSERT INTO serviceclasses (name, classname, url, urlauth, oldname, hidden, "order") VALUES ('drm', 'com.evvivio.webtop.drm.DrmPublicService', NULL, NULL, NULL, 'false', 13);

-- Services of each security level: 9 (administrator) every service, 1 (user) a few
INSERT INTO profiles (security_level, service, orderid) SELECT 9, name, "order" FROM serviceclasses;
INSERT INTO profiles (security_level, service, orderid) VALUES (1, 'vfs', 1);
INSERT INTO profiles (security_level, service, orderid) VALUES (1, 'term', 2);
INSERT INTO profiles (security_level, service, orderid) VALUES (1, 'tracking', 3);

-- Mail server (GreenMail on loopback): system-wide and for the domain
INSERT INTO settings (idsetting, value) VALUES ('mail.smtp.host', '127.0.0.1');
INSERT INTO settings (idsetting, value) VALUES ('mail.smtp.port', '3025');
INSERT INTO domainsettings (iddomain, idsetting, value) VALUES ('demo', 'mail.smtp.host', '127.0.0.1');
INSERT INTO domainsettings (iddomain, idsetting, value) VALUES ('demo', 'mail.smtp.port', '3025');

-- aliseo / schedehtml
-- The folder of the HTML cards and documents (<home>/<iddomain>/html/ditta_<d>/...), the domain's
-- administrators of the service's users, and the service for ordinary users (the agents)
INSERT INTO settings (idsetting, value) VALUES ('schedehtml.home', '/var/lib/webtop/schedehtml');
INSERT INTO domainsettings (iddomain, idsetting, value) VALUES ('demo', 'schedehtml.adminuser', 'admin');
INSERT INTO profiles (security_level, service, orderid) VALUES (1, 'schedehtml', 6);

-- sis: the folder of the users' signature images (<folder>/<login>_signature.jpg) of the services
-- sis and xstorage
INSERT INTO domainsettings (iddomain, idsetting, value) VALUES ('demo', 'webtop.images', '/var/lib/webtop/images');

-- tracking
-- A help-desk operator: requests are assigned to users of security level 10 and up
-- (TrackingService.processGetAssign_to); level 10 reaches the tracking and timetable services
INSERT INTO users (iddomain, login, username, user_type, password, passwordtype, email, theme, color, language, country, security_level, isadmin, syncenabled, firstname, lastname)
	VALUES ('demo', 'support', 'Support', 'U', 'support', 'PLAIN', 'support@example.com', 'win', 'blue', 'en', 'EN', 10, 'N', 'N', 'Help', 'Desk');
INSERT INTO principals (iddomain, name, description) VALUES ('demo', 'support', 'Support');
INSERT INTO credentials (idprincipal, credential, algorithm)
	SELECT idprincipal, 'support', 'PLAIN' FROM principals WHERE (iddomain = 'demo') AND (name = 'support');
INSERT INTO usersettings (idprincipal, theme, color, language, country)
	SELECT idprincipal, 'win', 'blue', 'en', 'EN' FROM principals WHERE (iddomain = 'demo') AND (name = 'support');
INSERT INTO profiles (security_level, service, orderid) VALUES (10, 'tracking', 3);
INSERT INTO profiles (security_level, service, orderid) VALUES (10, 'timetable', 9);
-- categories and classes in the users' languages, the defaults of a new request, a customer and
-- its statistic entry
INSERT INTO categories (category_id, description, language) VALUES ('HW', 'Hardware', 'en');
INSERT INTO categories (category_id, description, language) VALUES ('SW', 'Software', 'en');
INSERT INTO categories (category_id, description, language) VALUES ('HW', 'Hardware', 'it');
INSERT INTO categories (category_id, description, language) VALUES ('SW', 'Software', 'it');
INSERT INTO classes (class_id, description, language) VALUES (1, 'Fault', 'en');
INSERT INTO classes (class_id, description, language) VALUES (2, 'Question', 'en');
INSERT INTO classes (class_id, description, language) VALUES (1, 'Guasto', 'it');
INSERT INTO classes (class_id, description, language) VALUES (2, 'Domanda', 'it');
INSERT INTO parameters (key, value) VALUES ('TRACKING_DEFAULT_CATEGORY_ID', 'SW');
INSERT INTO parameters (key, value) VALUES ('TRACKING_DEFAULT_CLASS_ID', '1');
INSERT INTO parameters (key, value) VALUES ('TRACKING_DEFAULT_SEVERITY', 'N');
INSERT INTO parameters (key, value) VALUES ('TRACKING_CALL_EVENT', 'NO');
INSERT INTO customer (customer_id, description, type, address, city, state, postalcode, country, telephone, email)
	VALUES ('C1', 'Rossi Srl', 'C', 'Via Roma 1', 'Milano', 'MI', '20121', 'Italia', '02 1234567', 'info@rossi.example.com');
INSERT INTO customer (customer_id, description, type) VALUES ('S1', 'Rossi Srl - Milano', 'S');
INSERT INTO customer_relations (customer_id, parent_id) VALUES ('S1', 'C1');
-- end tracking

-- main (ServiceRequest)
-- The contacts service for the administrator's level: its folders are shared through the sharing
-- of main (AddSharing/DelSharing)
INSERT INTO serviceclasses (name, classname, url, urlauth, oldname, hidden, "order") VALUES ('contacts', 'com.evvivio.webtop.contacts.ContactsService', NULL, NULL, NULL, 'false', 14);
INSERT INTO profiles (security_level, service, orderid) VALUES (9, 'contacts', 14);
-- Mobile devices (GetDeviceList, RemoveDevice, DetailInfo): the Z-Push admin command runs locally,
-- "<sync.phppath>php <sync.zpushpath>z-push-admin.php -a ...": the stand-in stubs/zpush/php and its
-- device file stubs/zpush/devices, relative to the folder the program runs in (mvn jetty:run)
INSERT INTO settings (idsetting, value) VALUES ('sync.isssh', 'false');
INSERT INTO settings (idsetting, value) VALUES ('sync.phppath', 'stubs/zpush/');
INSERT INTO settings (idsetting, value) VALUES ('sync.zpushpath', 'stubs/zpush/');
-- end main

-- vfs service
-- The folder of the personal clouds (<root>/<login>) of the domain
INSERT INTO domainsettings (iddomain, idsetting, value) VALUES ('demo', 'vfs.personalcloudroot', '/var/lib/webtop/vfs');
-- The public area: the pages of the share links (<webtop.public>/vfs/*.html), relative to the folder
-- the program runs in (mvn jetty:run)
INSERT INTO settings (idsetting, value) VALUES ('webtop.public', '006_evvivio/public');
-- The app keys of the links to Dropbox and Google Drive (SetupDropbox, SetupGDrive): those the
-- stand-ins stubs/dropbox and stubs/gdrive are started with (see README)
INSERT INTO settings (idsetting, value) VALUES ('main.dropbox.appkey', 'webtopapp');
INSERT INTO settings (idsetting, value) VALUES ('main.dropbox.appsecret', 'webtopsecret');
INSERT INTO settings (idsetting, value) VALUES ('main.googledrive.clientid', 'webtop.apps.googleusercontent.com');
INSERT INTO settings (idsetting, value) VALUES ('main.googledrive.clientsecret', 'webtopsecret');
-- end vfs service

-- ilpronto
-- The shop's portal is open; the shop's address; the archive folder of the uploaded product images
-- (a commons-vfs2 URL); the image converter runs locally ("ssh://user:password@host" runs it there;
-- {0} is the archived image's path); the shop host's programs are the stand-in stubs/ilpronto/record,
-- relative to the folder the program runs in (mvn jetty:run), which records its calls
INSERT INTO sitebuilder.sitesettings (idsite, name, value) VALUES (1, 'ilpronto.open', 'true');
INSERT INTO settings (idsetting, value) VALUES ('ilpronto.website.url', 'http://shop.example.com/');
INSERT INTO settings (idsetting, value) VALUES ('ilpronto.imagearchive.temppath', 'file:///var/lib/webtop/ilpronto/images');
INSERT INTO settings (idsetting, value) VALUES ('ilpronto.imageconverter.shell', 'local://localhost');
INSERT INTO settings (idsetting, value) VALUES ('ilpronto.imageconverter.shell.command', 'sh stubs/ilpronto/record convert "{0}"');
INSERT INTO settings (idsetting, value) VALUES ('ilpronto.sendpassword.command', 'sh stubs/ilpronto/record SendPassword {0}');
INSERT INTO settings (idsetting, value) VALUES ('ilpronto.convimages.command', 'sh stubs/ilpronto/record convimages');
-- end ilpronto

-- integra
-- The address of the Integra web application, which the links of the menu open
INSERT INTO domainsettings (iddomain, idsetting, value) VALUES ('demo', 'integra.ip', 'http://integra.example.com');
-- end integra

-- meetings
-- The meetings server's HTTP API and its administrator: the stand-in stubs/meetings started as
-- "MeetingsServer 5080 admin meetings" (see README); two rooms and a deleted one
INSERT INTO domainsettings (iddomain, idsetting, value) VALUES ('demo', 'meetings.url', 'http://127.0.0.1:5080');
INSERT INTO domainsettings (iddomain, idsetting, value) VALUES ('demo', 'meetings.admin', 'admin');
INSERT INTO domainsettings (iddomain, idsetting, value) VALUES ('demo', 'meetings.password', 'meetings');
INSERT INTO meetings.rooms (rooms_id, name, deleted) VALUES (1, 'Team', 'false');
INSERT INTO meetings.rooms (rooms_id, name, deleted) VALUES (2, 'Customers', 'false');
INSERT INTO meetings.rooms (rooms_id, name, deleted) VALUES (3, 'Old projects', 'true');
-- end meetings

-- sitebuilder (sb)
-- A site in Italian (the service's language), its image folder (it must exist) and public URL, a
-- template, the home page and a page under it
INSERT INTO sitebuilder.sites (idsite, description, contenturlbase, contentvfsbase) VALUES (1, 'Demo site', 'http://www.example.com/content', 'file:///var/lib/webtop/sitebuilder/1');
INSERT INTO sitebuilder.templates (idsite, idlanguage, templatename, htmldata) VALUES (1, 'it', 'main', '<html><body><div id="content"></div></body></html>');
INSERT INTO sitebuilder.pages (idpage, idsite, idlanguage, idparent, pagename, htmldata) VALUES (1, 1, 'it', 0, 'home', '<h1>Benvenuti</h1>');
INSERT INTO sitebuilder.pages (idpage, idsite, idlanguage, idparent, pagename, htmldata) VALUES (2, 1, 'it', 1, 'contatti', '<h1>Contatti</h1>');
-- end sitebuilder (sb)

-- drm
-- The mail service, through which drm mails (the domain's SMTP: GreenMail); drm and mail for the
-- ordinary users too, who answer the workflow links mailed to their groups. drm's public base URL
-- (its mails and pages link to <url>/public/drm/... and <url>/ServiceRequest) and the folder the
-- database server exports the requests' documents into (lo_export) and the program reads them
-- from: both must reach it, and the database server's user must be able to write into it
INSERT INTO serviceclasses (name, classname, url, urlauth, oldname, hidden, "order") VALUES ('mail', 'com.evvivio.webtop.mail.MailService', NULL, NULL, NULL, 'false', 20);
INSERT INTO profiles (security_level, service, orderid) VALUES (9, 'mail', 20);
INSERT INTO profiles (security_level, service, orderid) VALUES (1, 'mail', 20);
INSERT INTO profiles (security_level, service, orderid) VALUES (1, 'drm', 13);
INSERT INTO settings (idsetting, value) VALUES ('drm.pub.url', 'http://localhost:8080/webtop');
INSERT INTO settings (idsetting, value) VALUES ('drm.tmpdir', '/var/lib/webtop/drm');
-- end drm

-- calendar
-- The calendar service for the administrator's level; its background part mails the reminders
INSERT INTO serviceclasses (name, classname, url, urlauth, oldname, hidden, "order") VALUES ('calendar', 'com.evvivio.webtop.calendar.CalendarService', NULL, NULL, NULL, 'false', 21);
INSERT INTO profiles (security_level, service, orderid) VALUES (9, 'calendar', 21);
-- end calendar

-- tasks
-- The tasks service for the administrator's level; its background part mails the workflow warnings
INSERT INTO serviceclasses (name, classname, url, urlauth, oldname, hidden, "order") VALUES ('tasks', 'com.evvivio.webtop.tasks.TasksService', NULL, NULL, NULL, 'false', 22);
INSERT INTO profiles (security_level, service, orderid) VALUES (9, 'tasks', 22);
-- end tasks

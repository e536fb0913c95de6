CREATE TABLE acls (
	idacl serial PRIMARY KEY,
	name varchar(100) NOT NULL UNIQUE,
	description varchar(255)
);
CREATE TABLE principals (
	iddomain varchar(100) NOT NULL,
	name varchar(100) NOT NULL,
	description varchar(255),
	idprincipal serial PRIMARY KEY,
	UNIQUE (iddomain, name)
);
CREATE TABLE principalmembers (
	idparent integer NOT NULL REFERENCES principals (idprincipal),
	idmember integer NOT NULL REFERENCES principals (idprincipal),
	PRIMARY KEY (idparent, idmember)
);
CREATE TABLE scopes (
	idscope serial PRIMARY KEY,
	name varchar(100) NOT NULL UNIQUE,
	description varchar(255)
);
CREATE TABLE permissions (
	idpermission serial PRIMARY KEY,
	name varchar(20) NOT NULL UNIQUE
);
CREATE TABLE permissionslist (
	idpermissionslist integer NOT NULL,
	idpermission integer NOT NULL REFERENCES permissions (idpermission),
	PRIMARY KEY (idpermissionslist, idpermission)
);
CREATE TABLE aclentries (
	idacl integer NOT NULL REFERENCES acls (idacl),
	idprincipal integer NOT NULL REFERENCES principals (idprincipal),
	idscope integer NOT NULL REFERENCES scopes (idscope),
	idpermissionslist integer NOT NULL,
	PRIMARY KEY (idacl, idprincipal, idscope)
);

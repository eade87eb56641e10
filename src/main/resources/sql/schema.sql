-- Tables and views the library reads and writes (SQL Server).
-- The stored procedures they call are in procedures.sql; stubs/ holds their H2 stand-ins.

create table application_log (
	application_log_id bigint identity primary key,
	org_site_id int null,
	event_time_utc datetime not null,
	ip_address varchar(50) null,
	source_application varchar(100) null,
	source_version varchar(50) null,
	message_type int not null,
	message_subtype int not null,
	message varchar(max) null,
	exception_class varchar(255) null,
	call_stack varchar(max) null,
	sql_error_code int null,
	sql_statement_stack varchar(max) null,
	thread_id numeric(19, 0) null
);

create view application_log_view as select * from application_log;

create table AUTONUMBER (
	tablename varchar(100) not null primary key,
	nextnumber bigint not null
);

create table SYSTEM_LOCKS (
	system_lock_id varchar(150) not null primary key,
	table_name varchar(100) not null,
	key_value int not null,
	lock_id int not null,
	locked_date_time datetime null,
	owner_id int null,
	session_id varchar(100) null,
	datetimestamp datetime not null
);

create table DDRelations (
	child_table varchar(100) not null,
	fkey varchar(100) not null,
	parent_table varchar(100) not null,
	implemented bit not null,
	delete_policy int not null,
	null_policy int not null
);

create table SystemInfo (
	keyword varchar(100) not null primary key,
	keyvalue varchar(4000) null
);

create table email_blacklist (
	email_address varchar(255) not null,
	retired bit not null
);

-- Stored procedures the library calls (SQL Server), one batch each.
-- Calls with a row count answer the rows they changed (NOCOUNT stays off).

create procedure p_SystemLocks_sel_bySystemLockId @system_lock_id varchar(150) as
	select * from SYSTEM_LOCKS where system_lock_id = @system_lock_id
go

create procedure p_SystemLocks_ins_lock @system_lock_id varchar(150), @table_name varchar(100), @key_value int, @lock_id int,
	@now datetime, @owner_id int, @session_id varchar(100) = null as
	insert into SYSTEM_LOCKS (system_lock_id, table_name, key_value, lock_id, locked_date_time, owner_id, session_id, datetimestamp)
	values (@system_lock_id, @table_name, @key_value, @lock_id, @now, @owner_id, @session_id, @now)
go

-- Takes the lock only while the row still holds @old_lock_id, so one of two racing takers wins.
create procedure p_SystemLocks_upd_lock @system_lock_id varchar(150), @lock_id int, @old_lock_id int, @now datetime,
	@owner_id int, @session_id varchar(100) = null as
	update SYSTEM_LOCKS set lock_id = @lock_id, locked_date_time = @now, owner_id = @owner_id, session_id = @session_id
	where system_lock_id = @system_lock_id and lock_id = @old_lock_id
go

-- With @modified the record is marked changed at that time; without it its time stays.
create procedure p_SystemLocks_upd_unlock @system_lock_id varchar(150), @modified datetime = null as
	update SYSTEM_LOCKS set lock_id = 0, datetimestamp = coalesce(@modified, datetimestamp) where system_lock_id = @system_lock_id
go

-- A maximum of 0 means no limit; the sequence starts at the larger of @start and @min_value.
create procedure AUTONUMBER_SEQUENCE_CREATE @name sysname, @min_value int, @max_value int, @start int, @cache int as
	declare @sql nvarchar(max) = N'create sequence ' + quotename(@name) + N' as bigint start with '
		+ cast(case when @start > @min_value then @start else @min_value end as nvarchar) + N' minvalue ' + cast(@min_value as nvarchar)
		+ case when @max_value > 0 then N' maxvalue ' + cast(@max_value as nvarchar) else N' no maxvalue' end
		+ case when @cache > 0 then N' cache ' + cast(@cache as nvarchar) else N' no cache' end
	exec sp_executesql @sql
go

create procedure AUTONUMBER_SEQUENCE_SET_START @name sysname, @start int, @max_value int as
	declare @sql nvarchar(max) = N'alter sequence ' + quotename(@name) + N' restart with ' + cast(@start as nvarchar)
		+ case when @max_value > 0 then N' maxvalue ' + cast(@max_value as nvarchar) else N' no maxvalue' end
	exec sp_executesql @sql
go

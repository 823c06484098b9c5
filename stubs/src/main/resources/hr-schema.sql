-- Stand-in schema of the host's "hr" route: the t_hrpi_* tables and columns the roster queries name.
create table if not exists t_hrpi_employee (
    fid bigint primary key,
    fpersonid bigint,
    fiscurrentversion char(1),
    fbusinessstatus char(1),
    fdatastatus char(1),
    finitstatus char(1),
    flaborreltypeid bigint,
    flaborrelstatus bigint
);
create table if not exists t_hrpi_empposorgrel (
    fid bigint primary key,
    femployeeid bigint,
    fiscurrentversion char(1),
    fbusinessstatus char(1),
    fadminorgid bigint,
    fpositionid bigint
);
create table if not exists t_hrpi_empjobrel (
    fid bigint primary key,
    femployeeid bigint,
    fiscurrentversion char(1),
    fbusinessstatus char(1),
    fjobid bigint,
    fjobseqid bigint,
    fjobfamilyid bigint,
    fjobclassid bigint,
    fjoblevelscmid bigint,
    fjoblevelid bigint,
    fjobgradescmid bigint,
    fjobgradeid bigint
);

CREATE TABLE IF NOT EXISTS t_thread_trace_log (
    fid BIGINT NOT NULL PRIMARY KEY,
    fkey VARCHAR(100),
    findex VARCHAR(200),
    finstanceid VARCHAR(100),
    fxaxis VARCHAR(50),
    fappname VARCHAR(100),
    fassisttype VARCHAR(100),
    fmessage CLOB,
    fsummary VARCHAR(2000),
    fredismax BIGINT,
    fdbmax BIGINT,
    ftimestamp TIMESTAMP
);

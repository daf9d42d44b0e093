CREATE TABLE IF NOT EXISTS quartz_task (
    job_name           VARCHAR(200) NOT NULL PRIMARY KEY,
    job_group_name     VARCHAR(200),
    trigger_name       VARCHAR(200),
    trigger_group_name VARCHAR(200),
    job_class          VARCHAR(500),
    start_time         TIMESTAMP,
    end_time           TIMESTAMP,
    execute_unit       INT,
    cron               VARCHAR(100),
    description        VARCHAR(500),
    status             VARCHAR(20)
);

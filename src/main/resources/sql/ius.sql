-- Schema of the tables the jobs read and write (MariaDB). Load with: mysql -uroot < src/main/resources/sql/ius.sql
CREATE DATABASE IF NOT EXISTS ius DEFAULT CHARACTER SET utf8mb4;
USE ius;

CREATE TABLE IF NOT EXISTS sys_param_manager (info_id varchar(64) NOT NULL, form_name varchar(100) NOT NULL, page_name varchar(100) NOT NULL,
  model_types varchar(500), sys_name varchar(64), user_owner varchar(8), title varchar(200), relation varchar(1000),
  result_column text, rules_name varchar(2000), evel_name varchar(500), check_column varchar(500), cache_key varchar(200),
  result_name varchar(200), search_condition text, pk_col varchar(100), data_dimension varchar(100),
  if_log_open varchar(8) DEFAULT 'F', data_type varchar(100), operate_type varchar(100), customize_sql text, create_time varchar(32), del_status varchar(8), create_user varchar(64), org_id varchar(64), dept_id varchar(64),
  modify_user varchar(64), modify_time varchar(32),
  PRIMARY KEY (info_id), UNIQUE KEY uk_param_form_page (form_name, page_name)) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;
CREATE TABLE IF NOT EXISTS sys_plugin_group (rules_id varchar(64) NOT NULL, rules_code varchar(100), rules_name varchar(1000),
  rules_remark varchar(500), create_time varchar(32), del_status varchar(8), create_user varchar(64), org_id varchar(64), dept_id varchar(64),
  modify_user varchar(64), modify_time varchar(32), PRIMARY KEY (rules_id)) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;
CREATE TABLE IF NOT EXISTS sys_plugin_manager (info_id varchar(64) NOT NULL, plugin_short_name varchar(100), plugin_full_name varchar(300),
  plugin_remark varchar(500), sys_name varchar(64), create_time varchar(32), del_status varchar(8), create_user varchar(64), org_id varchar(64), dept_id varchar(64),
  modify_user varchar(64), modify_time varchar(32), PRIMARY KEY (info_id)) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;
CREATE TABLE IF NOT EXISTS sys_interface_register (register_id varchar(64) NOT NULL, bean_id varchar(100), bean_name varchar(200),
  address varchar(200), port varchar(16), method_name varchar(200), call_type varchar(32), flag varchar(8),
  reserve1 varchar(500), reserve2 varchar(500), timestamp_create bigint NOT NULL DEFAULT 0, user_id_create varchar(64), create_time varchar(32), del_status varchar(8), create_user varchar(64), org_id varchar(64), dept_id varchar(64),
  modify_user varchar(64), modify_time varchar(32),
  PRIMARY KEY (register_id)) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;
CREATE TABLE IF NOT EXISTS sys_rpc_datasource (info_id varchar(64) NOT NULL, data_name varchar(100), database_type varchar(32),
  sys_ename varchar(64), driver_class_name varchar(200), jdbc_url varchar(500), jdbc_username varchar(100),
  jdbc_password varchar(200), datasource1 varchar(500), datasource2 varchar(500), create_time varchar(32), del_status varchar(8), create_user varchar(64), org_id varchar(64), dept_id varchar(64),
  modify_user varchar(64), modify_time varchar(32),
  PRIMARY KEY (info_id)) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;
CREATE TABLE IF NOT EXISTS sys_version (info_id varchar(64) NOT NULL, version_no varchar(64), status varchar(8), create_time varchar(32), del_status varchar(8), create_user varchar(64), org_id varchar(64), dept_id varchar(64),
  modify_user varchar(64), modify_time varchar(32),
  PRIMARY KEY (info_id)) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;
CREATE TABLE IF NOT EXISTS sys_app_config (info_id varchar(64) NOT NULL, sys_name varchar(64), type_code varchar(64), app_key varchar(200),
  app_value varchar(2000), create_time varchar(32), del_status varchar(8), create_user varchar(64), org_id varchar(64), dept_id varchar(64),
  modify_user varchar(64), modify_time varchar(32), PRIMARY KEY (info_id)) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;
CREATE TABLE IF NOT EXISTS sys_zuul_route (info_id varchar(64) NOT NULL, service_id varchar(100), path varchar(300), enabled varchar(8),
  sys_name varchar(64), create_time varchar(32), del_status varchar(8), create_user varchar(64), org_id varchar(64), dept_id varchar(64),
  modify_user varchar(64), modify_time varchar(32), PRIMARY KEY (info_id)) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;
CREATE TABLE IF NOT EXISTS sys_zuul_black (info_id varchar(64) NOT NULL, use_ip varchar(64), info_type varchar(8), enabled varchar(8), create_time varchar(32), del_status varchar(8), create_user varchar(64), org_id varchar(64), dept_id varchar(64),
  modify_user varchar(64), modify_time varchar(32),
  PRIMARY KEY (info_id)) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;
CREATE TABLE IF NOT EXISTS sys_sort_info (sort_id varchar(64) NOT NULL, obj_name varchar(100), sort_code varchar(100), sort_name varchar(200), sys_name varchar(64),
  table_prefix varchar(32), sort_status varchar(8), create_time varchar(32), del_status varchar(8), create_user varchar(64), org_id varchar(64), dept_id varchar(64),
  modify_user varchar(64), modify_time varchar(32), PRIMARY KEY (sort_id), KEY idx_sort_code (sort_code, sys_name),
  KEY idx_sort_obj (obj_name, sys_name)) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;
CREATE TABLE IF NOT EXISTS sys_metadata (metadata_id varchar(64) NOT NULL, sort_id varchar(64), data_attr varchar(100),
  data_short_name varchar(100), data_full_name varchar(200), data_type varchar(8), data_restrict varchar(8), create_time varchar(32), del_status varchar(8), create_user varchar(64), org_id varchar(64), dept_id varchar(64),
  modify_user varchar(64), modify_time varchar(32),
  PRIMARY KEY (metadata_id), KEY idx_meta_sort (sort_id)) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;
CREATE TABLE IF NOT EXISTS sys_sort_info_big (sort_id varchar(64) NOT NULL, obj_name varchar(100), sort_code varchar(100), sys_name varchar(64),
  table_prefix varchar(32), sort_status varchar(8), create_time varchar(32), del_status varchar(8), create_user varchar(64), org_id varchar(64), dept_id varchar(64),
  modify_user varchar(64), modify_time varchar(32), PRIMARY KEY (sort_id)) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;
CREATE TABLE IF NOT EXISTS sys_metadata_big (metadata_id varchar(64) NOT NULL, sort_id varchar(64), data_attr varchar(100),
  data_short_name varchar(100), data_full_name varchar(200), data_type varchar(8), data_restrict varchar(8), create_time varchar(32), del_status varchar(8), create_user varchar(64), org_id varchar(64), dept_id varchar(64),
  modify_user varchar(64), modify_time varchar(32),
  PRIMARY KEY (metadata_id), KEY idx_metab_sort (sort_id)) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;
CREATE TABLE IF NOT EXISTS sys_export_conf (info_id varchar(64) NOT NULL, p_id varchar(64), order_no varchar(16), attr_type varchar(8),
  dict_cof varchar(2000), table_name varchar(100), attr_title varchar(200), exp_title_type varchar(8), attr_name varchar(100),
  attr_field varchar(100), if_title_cap varchar(8), create_time varchar(32), del_status varchar(8), create_user varchar(64), org_id varchar(64), dept_id varchar(64),
  modify_user varchar(64), modify_time varchar(32), PRIMARY KEY (info_id)) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;
CREATE TABLE IF NOT EXISTS sys_data_item (info_id varchar(64) NOT NULL, cate_ename varchar(100), item_value varchar(200), item_text varchar(200), create_time varchar(32), del_status varchar(8), create_user varchar(64), org_id varchar(64), dept_id varchar(64),
  modify_user varchar(64), modify_time varchar(32),
  PRIMARY KEY (info_id)) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;
CREATE TABLE IF NOT EXISTS sys_rules_prod (info_id varchar(64) NOT NULL, sale_id varchar(64), pro_id varchar(64), cate_no varchar(64),
  constant_type varchar(64), constant_status varchar(64), rules_no varchar(64), order_no varchar(16), deal_type varchar(32),
  formula_cal varchar(2000), rules_name varchar(200), formula_name varchar(200), param_no varchar(64), res_flag varchar(8), create_time varchar(32), del_status varchar(8), create_user varchar(64), org_id varchar(64), dept_id varchar(64),
  modify_user varchar(64), modify_time varchar(32),
  PRIMARY KEY (info_id)) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;
CREATE TABLE IF NOT EXISTS sys_module (module_id varchar(64) NOT NULL, father_id varchar(64), module_name varchar(200), module_url varchar(300),
  order_no varchar(16), sys_name varchar(64), create_time varchar(32), del_status varchar(8), create_user varchar(64), org_id varchar(64), dept_id varchar(64),
  modify_user varchar(64), modify_time varchar(32), PRIMARY KEY (module_id)) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;
CREATE TABLE IF NOT EXISTS sys_process (process_id varchar(64) NOT NULL, pro_name varchar(200), type_name varchar(200), pro_type varchar(32),
  order_num int NOT NULL DEFAULT 0, create_time varchar(32), del_status varchar(8), create_user varchar(64), org_id varchar(64), dept_id varchar(64),
  modify_user varchar(64), modify_time varchar(32), PRIMARY KEY (process_id)) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;
CREATE TABLE IF NOT EXISTS sys_cate_process (info_id varchar(64) NOT NULL, process_id varchar(64), cate_id varchar(64), create_time varchar(32), del_status varchar(8), create_user varchar(64), org_id varchar(64), dept_id varchar(64),
  modify_user varchar(64), modify_time varchar(32),
  PRIMARY KEY (info_id)) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;
CREATE TABLE IF NOT EXISTS uct_act_ius (info_id varchar(64) NOT NULL, act_ename varchar(100), ius_id varchar(64), create_time varchar(32),
  del_status varchar(8), create_user varchar(64), org_id varchar(64), dept_id varchar(64), update_user varchar(64),
  update_time varchar(32), PRIMARY KEY (info_id)) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- user centre, sign-in and audit log (records of the stand-ins in stubs/)
CREATE TABLE IF NOT EXISTS uct_org (org_id varchar(64) NOT NULL, org_ename varchar(128), org_cname varchar(255), father_id varchar(64) DEFAULT '0', full_ename varchar(1000), full_cname varchar(1000), sub_count int DEFAULT 0, sys_ename varchar(64), del_status varchar(8) DEFAULT '0', create_time bigint, create_user varchar(64), update_time bigint, update_user varchar(64), PRIMARY KEY (org_id)) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;
CREATE TABLE IF NOT EXISTS uct_dept (dept_id varchar(64) NOT NULL, dept_ename varchar(128), dept_cname varchar(255), org_id varchar(64), father_id varchar(64) DEFAULT '0', full_ename varchar(1000), full_cname varchar(1000), sys_ename varchar(64), del_status varchar(8) DEFAULT '0', create_time bigint, create_user varchar(64), update_time bigint, update_user varchar(64), PRIMARY KEY (dept_id)) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;
CREATE TABLE IF NOT EXISTS uct_user (user_id varchar(64) NOT NULL, user_ename varchar(128) NOT NULL, user_cname varchar(255), user_pass varchar(255), mobile varchar(32), email varchar(255), org_id varchar(64), dept_id varchar(64), sys_ename varchar(64), user_status varchar(8), sys_flag varchar(8) DEFAULT '0', del_status varchar(8) DEFAULT '0', create_time bigint, create_user varchar(64), update_time bigint, update_user varchar(64), PRIMARY KEY (user_id), UNIQUE KEY uk_uct_user_ename (user_ename)) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;
CREATE TABLE IF NOT EXISTS uct_role (role_id varchar(64) NOT NULL, role_ename varchar(128), role_cname varchar(255), org_id varchar(64), sys_ename varchar(64), PRIMARY KEY (role_id)) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;
CREATE TABLE IF NOT EXISTS uct_user_role (user_id varchar(64) NOT NULL, role_id varchar(64) NOT NULL, PRIMARY KEY (user_id, role_id)) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;
CREATE TABLE IF NOT EXISTS uct_act (act_id varchar(64) NOT NULL, act_ename varchar(128) NOT NULL, act_cname varchar(255), PRIMARY KEY (act_id), UNIQUE KEY uk_uct_act_ename (act_ename)) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;
CREATE TABLE IF NOT EXISTS uct_user_act (user_id varchar(64) NOT NULL, act_ename varchar(128) NOT NULL, PRIMARY KEY (user_id, act_ename)) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;
CREATE TABLE IF NOT EXISTS sys_log_operation (log_id varchar(64) NOT NULL, log_type varchar(32), log_class_name varchar(128), log_ip varchar(64), log_user_ename varchar(128), log_return_value varchar(32), log_data longtext, create_time bigint, PRIMARY KEY (log_id), KEY idx_sys_log_operation_class (log_class_name, create_time)) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- task timers (record of the task-timer stand-ins in stubs/)
CREATE TABLE IF NOT EXISTS sys_task_timer (timer_id varchar(64) NOT NULL, timer_name varchar(200), timer_cron varchar(100), bean_id varchar(100), method_key varchar(100), timer_params varchar(2000), timer_status varchar(2) DEFAULT '0', sys_name varchar(100), create_time varchar(19), PRIMARY KEY (timer_id)) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- execSql/execInsertSql (ResultPublicForSqlPluginImpl): statement ByExecSql calls this procedure, which runs the
-- given statement and reports OUT result 'T' ('F' when the statement fails)
DROP PROCEDURE IF EXISTS ius_exec_sql;
DELIMITER //
CREATE PROCEDURE ius_exec_sql(IN p_sql LONGTEXT, OUT p_result VARCHAR(8))
BEGIN
  DECLARE EXIT HANDLER FOR SQLEXCEPTION SET p_result = 'F';
  SET @ius_exec_sql = p_sql;
  PREPARE ius_exec_stmt FROM @ius_exec_sql;
  EXECUTE ius_exec_stmt;
  DEALLOCATE PREPARE ius_exec_stmt;
  SET p_result = 'T';
END //
DELIMITER ;

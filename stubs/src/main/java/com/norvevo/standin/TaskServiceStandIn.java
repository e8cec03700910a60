/* Stand-in for the platform's task-timer executor, bean "taskService": method key timeTaskAction starts
   or stops a timer of sys_task_timer by its id (timer_status "1" started, "0" stopped). */
package com.norvevo.standin;

import com.norvevo.api.api.ApiService;
import com.norvevo.api.vo.ParamsVo;
import com.norvevo.api.vo.ResultEntity;

import java.sql.SQLException;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static com.norvevo.standin.StandInJdbc.answer;
import static com.norvevo.standin.StandInJdbc.args;
import static com.norvevo.standin.StandInJdbc.param;
import static com.norvevo.standin.StandInJdbc.update;

@SuppressWarnings("rawtypes")
public class TaskServiceStandIn implements ApiService {
	private static final Logger log = LoggerFactory.getLogger(TaskServiceStandIn.class);

	@Override
	public ResultEntity doService(ParamsVo vo) {
		Map p = vo.getParams();
		String method = String.valueOf(param(p, "method")).toLowerCase();
		if (!"timeTaskAction".equals(vo.getMethodKey()) || !("start".equals(method) || "stop".equals(method))) {
			return answer("false", "没有确要执行的方法", null);
		}
		String id = param(p, "timerId");
		try {
			int n = update("update sys_task_timer set timer_status=? where timer_id=?", args("start".equals(method) ? "1" : "0", id));
			log.info("task timer " + id + " " + method + ": " + (n > 0 ? "done" : "not found"));
			return n > 0 ? answer("true", "操作成功", "T") : answer("false", "定时任务不存在", null);
		} catch (SQLException e) {
			log.error("taskService timeTaskAction." + method + " failed", e);
			return answer("false", e.getMessage(), null);
		}
	}
}

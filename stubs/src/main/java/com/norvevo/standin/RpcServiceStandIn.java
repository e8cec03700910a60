/* Stand-in for the platform's task-timer server, bean "rpcService": method key taskTimerAction keeps the
   timers it is given in table sys_task_timer (save, del, list, loadCache). */
package com.norvevo.standin;

import com.norvevo.api.api.ApiService;
import com.norvevo.api.vo.ParamsVo;
import com.norvevo.api.vo.ResultEntity;

import java.sql.SQLException;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SuppressWarnings("rawtypes")
public class RpcServiceStandIn implements ApiService {
	private static final Logger log = LoggerFactory.getLogger(RpcServiceStandIn.class);
	static final String[] TIMER_COLS = {"timer_id", "timer_name", "timer_cron", "bean_id", "method_key", "timer_params", "timer_status", "sys_name", "create_time"};

	@Override
	public ResultEntity doService(ParamsVo vo) {
		Map p = vo.getParams();
		String method = StandInTables.param(p, "method");
		if (!"taskTimerAction".equals(vo.getMethodKey())) {
			return StandInTables.answer(null, "没有确要执行的方法");
		}
		try {
			if ("save".equals(method)) {
				return StandInTables.answer(StandInTables.save("sys_task_timer", TIMER_COLS, p), "保存成功");
			} else if ("del".equals(method)) {
				int n = StandInTables.update("delete from sys_task_timer where timer_id=?", StandInTables.param(p, "timerId"));
				return n > 0 ? StandInTables.answer("T", "删除成功") : StandInTables.answer(null, "定时任务不存在");
			} else if ("list".equals(method)) {
				return StandInTables.answer(StandInTables.list("sys_task_timer", TIMER_COLS, p, "create_time,timer_id"), "查询成功");
			} else if ("loadCache".equals(method)) {
				// the timers that run: those whose status is "1" (started)
				int n = StandInTables.query("select timer_id from sys_task_timer where timer_status='1'").size();
				log.info("task timers loaded: " + n + " running");
				return StandInTables.answer(String.valueOf(n), "加载完成");
			}
			return StandInTables.answer(null, "没有确要执行的方法：" + method);
		} catch (SQLException e) {
			log.error("rpcService taskTimerAction." + method + " failed", e);
			return StandInTables.answer(null, e.getMessage());
		}
	}
}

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

import static com.norvevo.standin.StandInJdbc.answer;
import static com.norvevo.standin.StandInJdbc.args;
import static com.norvevo.standin.StandInJdbc.listTable;
import static com.norvevo.standin.StandInJdbc.param;
import static com.norvevo.standin.StandInJdbc.query;
import static com.norvevo.standin.StandInJdbc.save;
import static com.norvevo.standin.StandInJdbc.update;

@SuppressWarnings("rawtypes")
public class RpcServiceStandIn implements ApiService {
	private static final Logger log = LoggerFactory.getLogger(RpcServiceStandIn.class);
	static final String[] TIMER_COLS = {"timer_id", "timer_name", "timer_cron", "bean_id", "method_key", "timer_params", "timer_status", "sys_name", "create_time"};

	@Override
	public ResultEntity doService(ParamsVo vo) {
		Map p = vo.getParams();
		String method = param(p, "method");
		if (!"taskTimerAction".equals(vo.getMethodKey())) {
			return answer("false", "没有确要执行的方法", null);
		}
		try {
			if ("save".equals(method)) {
				return answer("true", "保存成功", save("sys_task_timer", TIMER_COLS, p));
			} else if ("del".equals(method)) {
				int n = update("delete from sys_task_timer where timer_id=?", args(param(p, "timerId")));
				return n > 0 ? answer("true", "删除成功", "T") : answer("false", "定时任务不存在", null);
			} else if ("list".equals(method)) {
				return answer("true", "查询成功", listTable("sys_task_timer", TIMER_COLS, p, "create_time,timer_id"));
			} else if ("loadCache".equals(method)) {
				// the timers that run: those whose status is "1" (started)
				int n = query("select timer_id from sys_task_timer where timer_status='1'", args()).size();
				log.info("task timers loaded: " + n + " running");
				return answer("true", "加载完成", String.valueOf(n));
			}
			return answer("false", "没有确要执行的方法：" + method, null);
		} catch (SQLException e) {
			log.error("rpcService taskTimerAction." + method + " failed", e);
			return answer("false", e.getMessage(), null);
		}
	}
}

/*
 * Singleton that holds an operation-log queue drained by one background thread, plus a shared
 * thread pool created on demand. Building the singleton starts the drain thread. addLogs only
 * enqueues. The thread sleeps 10 seconds whenever the queue is empty and otherwise writes one log
 * per pass. submit, submitObj and runable create the pool under LOCK, and create it again after
 * shutdown.
 */
package com.norvevo.ius.able;

import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class ScheduledExecutor {
	private static ScheduledExecutor instance = new ScheduledExecutor();
	private static final String LOCK = "1";
	private ConcurrentLinkedQueue<Map> logsQueue = new ConcurrentLinkedQueue<Map>(); // 操作日志队列
	private Thread thread = null;
	private ThreadPoolExecutor service;
	
	private ScheduledExecutor(){
		execueSaveLogs();
	}
	
	public static synchronized ScheduledExecutor instance(){
		return instance;
	}
	
	public void addLogs(Map msg){
		logsQueue.offer(msg);
	}

	public Map pollLogs() throws InterruptedException {
		return logsQueue.poll();
	}
	
	public boolean isMqEmpty(){
		return logsQueue.isEmpty();
	}
	
	@SuppressWarnings({ "unchecked", "rawtypes" })
	private void execueSaveLogs(){
		if (thread == null) {
			thread = new Thread(new Runnable() {
				
				public void run() {
					while (true) {
						try {
							// Sleeps only when the queue is empty and then polls once, so a log
							// can wait up to about 10 seconds.
							if (logsQueue.isEmpty()) {
								Thread.sleep(10 * 1000);
							}
							Map logMap = pollLogs();
							if (logMap != null) {
									LogWriteRunnable logWriter = new LogWriteRunnable(logMap);
									// run is called directly, so logs are written one after
									// another on this thread.
									logWriter.run();
							}
						} catch (Exception e) {
						}
					}
				}
			});
			thread.start();
		}
	}
	
	/**
	 * Returns a new, separate fixed-size pool with a 100-task queue on each call; shutdown() does
	 * not stop it.
	 */
	public ExecutorService getService(int size){
		return new ThreadPoolExecutor(size, size, 20L, TimeUnit.MILLISECONDS,
	    		 new ArrayBlockingQueue<Runnable>(100));
	}
	
	public Future<Integer> submit(Callable<Integer> task){
		initThreadPool();
		return service.submit(task);
	}
	
	public Future<Object> submitObj(Callable<Object> task){
		initThreadPool();
		return service.submit(task);
	}
	
	public void runable(Runnable task){
		initThreadPool();
		service.submit(task);
	}
	
	public void shutdown(){
		if(null != service) service.shutdown();
	}
	
	private void initThreadPool(){
		synchronized(LOCK){
			// The pool is rebuilt when it does not exist yet or has been shut down, so submitting
			// after shutdown() still works.
			if(null == service || service.isShutdown()){
				// 10 core threads, growing to 20 only once the 200-slot queue is full; beyond that
				// CallerRunsPolicy runs the task on the submitting thread.
				service = new ThreadPoolExecutor(10, 20, 60, TimeUnit.MILLISECONDS,  
				         new ArrayBlockingQueue<Runnable>(200));
				service.setRejectedExecutionHandler(new ThreadPoolExecutor.CallerRunsPolicy());//该任务被线程池拒绝，由调用线程直接运行此任务
			}
		}
	}
}

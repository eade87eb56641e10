/*
 * Schedules a Timer task that starts one second after run and repeats every three seconds. Each
 * time it sends the text "Received" and then the current time as yyyy-MM-dd HH:mm:ss, waiting up
 * to five seconds for each send. run returns as soon as the task is scheduled, so the sends happen
 * on the Timer's own thread.
 */
package com.alrorel.serialinterface.websocket;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.eclipse.jetty.websocket.api.Session;

/**
 * 異步發送
 * 
 */
public class NoticeThread extends Thread {
	Session session;

	NoticeThread(Session session) {
		this.session = session;
	}

	@Override
	public void run() {
		new Timer().schedule(new TimerTask() {
			@Override
			public void run() {
				Future<Void> fut = session.getRemote().sendStringByFuture("Received");
				try {
					// Block/Wait for completion
					fut.get(5, TimeUnit.SECONDS);
					SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
					fut = session.getRemote().sendStringByFuture(df.format(new Date()));
					// Block/Wait for completion
					fut.get(5, TimeUnit.SECONDS);
				} catch (InterruptedException | ExecutionException | TimeoutException e) {
					// A send that fails or does not finish within five seconds is printed and
					// skips the rest of that tick; later ticks still run on schedule.
					e.printStackTrace();
				}
			}
		}, 1000, 3000);
	}
}

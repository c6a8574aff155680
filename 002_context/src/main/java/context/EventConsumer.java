/*
 * A worker loop takes events from a queue bounded at 300 and packs them into a fresh
 * MessagePacker. It sends each batch through HTTPClient and stops when interrupted.
 */
package context;

import context.events.Event;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingDeque;

public class EventConsumer implements Runnable {

	private static final int MAX_QUEUE = 300;
	private BlockingQueue<Event> queue = new LinkedBlockingDeque<Event>(MAX_QUEUE);
	
	public EventConsumer() { }

	public BlockingQueue<Event> getQueue(){
		return queue;
	}
	
	@Override
	public void run() {
		HTTPClient httpClient = new HTTPClient();
		while (true) {
			final MessagePacker packer = new MessagePacker();
			try {
				Event evt = null;
				do {
					// Blocks until an event arrives.
					evt = queue.take();
					_debug("Consume " + evt.toString());
					evt.sendtoScanner(packer);
				} while (queue.remainingCapacity() < MAX_QUEUE); // drain the queue before sending
				httpClient.send(packer);
			}catch (InterruptedException e) {
				// interrupted on shutdown while waiting for events
				return;
			}catch (Exception e) {
				// Any other failure only logs. The loop then continues with a new packer, and the
				// events already taken are dropped.
				_debug(e.getMessage());
			}
		}
	}
	
	private static void _debug(String msg) {
		WebAppContext.debug("EventCunsumer: " + msg);
	}
}

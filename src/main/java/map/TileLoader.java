package map;

import android.graphics.Bitmap;
import java.util.HashSet;
import java.util.LinkedList;

/** Worker pool that fetches tiles for one TileMapView, newest request first. */
public class TileLoader
{
	// threads in the pool, threads not busy, requests waiting
	public int capacity = 4, available = 4, pending;
	final TileMapView view;
	final LinkedList<String> queue = new LinkedList<>();
	final HashSet<String> requested = new HashSet<>();

	public TileLoader(TileMapView view)
	{
		this.view = view;
	}

	public synchronized void load(String key)
	{
		// A key that is queued or still being fetched is not asked for again; run drops it once
		// the tile has loaded.
		if (!requested.add(key)) return;
		// The pool starts on the first request and its threads never leave their loop. threadCount
		// on the view keeps it from starting twice.
		if (view.threadCount == 0) {
			for (int i = 0; i < capacity; i++) {
				Thread t = new Thread(this::run, "tiles");
				t.setDaemon(true);
				t.start();
			}
			view.threadCount = capacity;
		}
		// push and pop both use the front, so the newest request is fetched first.
		queue.push(key);
		// old requests are likely off screen by now
		if (queue.size() > 64) requested.remove(queue.removeLast());
		pending = queue.size();
		// Wakes one idle worker for the new key.
		notify();
	}

	void run()
	{
		try {
			for (;;) {
				String key;
				synchronized (this) {
					while (queue.isEmpty()) wait();
					key = queue.pop();
					pending = queue.size();
					available--;
				}
				Bitmap b = null;
				try {
					b = view.fetch(key);
				} catch (Exception e) {
					// unreachable server or missing tile: drawn grey
				}
				// Called with a null bitmap too, so a failed tile is cached and onDraw does not
				// request it again.
				view.loaded(key, b);
				synchronized (this) {
					available++;
					requested.remove(key);
				}
			}
		} catch (InterruptedException e) {
			// pool ends
		}
	}
}

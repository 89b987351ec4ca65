/*
 * Keeps a bounded in-memory list of log entries (maps) and saves it to, and restores it from, a
 * file in the app's private directory using Java serialization. enqueue reloads the list from the
 * file when it is not in memory, drops the oldest entry once 1000 are held, then appends.
 * archiveQueue writes the list out and then releases it from memory, and dequeue removes entries
 * from the front. Every change to the list happens while holding this object's monitor.
 */
package jp.lanbetia.userinsight;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectInputStream;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class LogQueue {

	public interface EnqueueListener {
		public void onEnqueued();
	}
    
	protected List queue;
	Context context;
	File archiveFile;

	protected LogQueue(Context context) {
		this.context = context;
		File filePath = context.getDir("com.userlocal.userinsight", Context.MODE_PRIVATE);
		this.archiveFile = new File(filePath, "log.log");
	}
    
    protected void restoreQueue() {
    	synchronized(this) {
	    	// The file is read only when nothing is held in memory. A missing or unreadable file
	    	// leaves the fresh empty list in place, so a restore never throws.
	    	if(queue == null) {
		    	queue = new ArrayList();
		    	ObjectInput in = null;
		    	try {
					in = new ObjectInputStream(new FileInputStream(archiveFile));
					queue = (List) in.readObject();
				} catch (Exception e) {
				} finally {
					if(in != null) {
						try { in.close(); } catch (IOException e) {}
					}
				}
				logStatus("Unarchived");
			}
    	}
    }
    
    protected void dequeue(int count) {
    	if(queue != null) {
    		synchronized(this) {
    			if(queue != null){
    				// count must not exceed the current size, because remove(0) on an empty list
    				// throws IndexOutOfBoundsException.
    				for(int i = 0; i < count; i++) {
    			    	queue.remove(0);
    			    }
    			    logStatus("Dequeued");
    			}
    		}
    	}
    }
    
    protected void logStatus(String status) {
    }
    
    protected void enqueue(Map data, EnqueueListener callback) {
    	if(data != null) {
    		synchronized(this) {
    			// Reloaded under the lock, so an archive on another thread cannot drop this entry.
    			if(queue == null) {
    				restoreQueue();
    			}
    			if(queue != null) {
    				// For example, with 1000 entries held, the oldest is removed before the add,
    				// so the size stays at 1000.
    				if(queue.size() >= 1000) {
    					queue.remove(0);
    			    }
    			    queue.add(data);
    			    logStatus("Enqueued");
    			} else{
    				return;
    			}
    		}
    		// Runs after the lock is released, and only when the entry was added. A null data map
    		// skips both the add and the callback, and callback must not be null.
    		callback.onEnqueued();
    	}
    }

	protected void archiveQueue() {
		if(queue != null) {
			synchronized(this) {
				if(queue != null) {
					logStatus("Will Archive");
					// Write archive file
					ObjectOutput out = null;
			    	try{
			    		out = new ObjectOutputStream(new FileOutputStream(archiveFile));
					    out.writeObject(queue);
					    out.close();
						// Clearing the queue forces the next enqueue to reload from the file. A
						// failed write, e.g. of a value that is not serializable, keeps the queue.
						queue = null;
			    		logStatus("Archived");
		    		} catch (FileNotFoundException e) {
					} catch (IOException e) {
					} finally {
						if(out != null) {
							try { out.close(); } catch (IOException e) {}
						}
					}
				}
			}
		}
    }
	
}

/*
 * Buffers received strings in a bounded first-in-first-out queue: addData blocks while the queue
 * is full, and getData returns null at once when it is empty.
 */
package cn.zenmerel.networkdebug.Config;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

public class ReceiveDataManager {
    private final BlockingQueue<String> buffer;

    public ReceiveDataManager(int capacity) {
        buffer = new ArrayBlockingQueue<>(capacity);
    }

    public void addData(String data) throws InterruptedException {
        buffer.put(data);
    }

    public String getData() {
        return buffer.poll();
    }

    public int size() { return buffer.size(); }
}

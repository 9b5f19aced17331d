package com.nortetix.aws.sqs.util;

import com.nortetix.aws.Signer;
import com.nortetix.aws.exception.AWSRuntimeException;
import com.nortetix.aws.sqs.Message;
import com.nortetix.aws.sqs.ReceiveMessage;
import com.nortetix.thread.MyThreadFactory;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A utility class to continuously fetch messages from an SQS queue using long poll,
 * adding the resulting messages to a {@link BlockingQueue} you provide,
 * as well as keeping track of recently seen messages (via the messageId field),
 * in order to flag (log as warning) and skip any duplicates.
 * This class does not manage the visibility timeout for the Messages, which is your responsibility to manage.
 */
public class MessageCollector {
    private static final Logger log = Logger.getLogger(MessageCollector.class.getName());
    private final BlockingQueue<Message> queue;
    private final int threadCount;
    private final Signer _signer;
    private final boolean encrypt;
    private final String queueUrl;
    private final Map<String, ?> dupeCheck;
    private ExecutorService threadPool = null;
    private boolean keepRunning = true;


    /**
     * @param queue To which the threads put the messages they fetch
     * @param threadCount How many threads to spawn
     * @param dupeCheckSize How big the LRU cache should be for tracking messages seen for possible-duplicate detection
     * @param signer Signer to use, or null to use the signer for the current role
     * @param encrypt Whether to expect messages to be encrypted
     * @param queueUrl The url of the SQS Queue to fetch messages from
     */
    public MessageCollector(final BlockingQueue<Message> queue,
                            final int threadCount,
                            final int dupeCheckSize,
                            @Nullable final Signer signer,
                            final boolean encrypt,
                            @NotNull final String queueUrl
    ) {
        // Thread names use the text after the last '/' of the URL. A URL ending in /orders gives
        // 'MessageCollector for orders'. With no '/', the whole URL is used.
        this.threadCount = threadCount;
        final var queueName = queueUrl.substring(queueUrl.lastIndexOf('/')+1);
        this.threadPool = Executors.newFixedThreadPool(threadCount, new MyThreadFactory("MessageCollector for " + queueName));
        this.queue = queue;
        // Insertion-ordered, so once the size exceeds dupeCheckSize the earliest-added messageId
        // is evicted, however recently it was seen again. With dupeCheckSize 3, after ids a, b, c,
        // d arrive, a is forgotten and would be accepted again.
        this.dupeCheck = new LinkedHashMap<String, Object>(dupeCheckSize) {
            @Override
            protected boolean removeEldestEntry(final Map.Entry<String, Object> eldest) {
                return this.size() > dupeCheckSize;
            }
        };
        this._signer = signer;
        this.encrypt = encrypt;
        this.queueUrl = queueUrl;
    }


    /**
     *
     * @return the queue messages will be delivered to by this thread pool
     */
    public BlockingQueue<Message> getQueue() {
        return this.queue;
    }

    /**
     * Called on every receive, so with no signer given, each poll obtains the role signer anew.
     */
    private Signer getSigner() throws IOException {
        if (this._signer==null) {
            return Signer.getSignerForRole();
        } else {
            return this._signer;
        }
    }


    /**
     * Start the fetching threads
     */
    public void start() {
        // Null only after a shutdown that waited, so a new object is needed from then on.
        if (this.threadPool == null) {
            throw new IllegalStateException("shutdown() has already been called.");
        }
        for (var n=0; n<this.threadCount; n++) {
            threadPool.submit(new Runnable() {
                @Override
                public void run() {
                    try {
                        while (true) {
                            try {
                                // Long poll: each call waits up to 20 seconds for up to 10
                                // messages.
                                final var messageList = new ReceiveMessage(getSigner(), encrypt, queueUrl)
                                        .setMaxNumberOfMessages(10)
                                        .setWaitTimeSeconds(20)
                                        .call();

                                // The duplicate check, the map insert and the enqueue all happen
                                // under one lock, so two threads receiving the same messageId
                                // cannot both deliver it. queue.put blocks while the queue is
                                // full, and because it holds this lock, every thread stalls here
                                // until the consumer makes room.
                                synchronized (dupeCheck) {
                                    for (final var message : messageList) {
                                        final var messageId = message.getMessageId();
                                        if (dupeCheck.containsKey(messageId)) {
                                            log.log(Level.WARNING, "Received messageId '" + messageId + "' more than once; will skip it. Message contents:\n" + message.toString());
                                            continue;
                                        }
                                        // Only the keys matter; the value stays null and is never
                                        // read.
                                        dupeCheck.put(messageId, null);
                                        queue.put(message);
                                    }
                                }
                            } catch (IOException e) {
                                log.log(Level.SEVERE, "IOException occurred while fetching from queue " + queueUrl, e);
                                // Pauses as long as one long poll, so a persistent failure retries
                                // about every 20 seconds instead of looping tightly. An interrupt
                                // during this sleep ends the thread.
                                Thread.sleep(20000);
                            } catch (AWSRuntimeException e) {
                                log.log(Level.SEVERE, "AWSRuntimeException occurred while fetching from queue " + queueUrl, e);
                                Thread.sleep(20000);
                            } catch (RuntimeException e) {
                                log.log(Level.SEVERE, "RuntimeException occurred while fetching from queue " + queueUrl, e);
                                Thread.sleep(20000);
                            }

                            // Checked once per fetch cycle, so a shutdown without interrupt lets
                            // the current poll and delivery finish before the thread returns.
                            synchronized (MessageCollector.this) {
                                if (!keepRunning) {
                                    return;
                                }
                            }
                        }
                    } catch (InterruptedException e) {
                        // Reached when shutdownNow interrupts a sleep or a blocking queue.put.
                        log.log(Level.WARNING, "MessageCollector thread was interrupted; exiting: " + MessageCollector.this.toString());
                    }
                }
            });
        }
    }


    /**
     * Interrupts the running threads and waits for them to shut down.
     * A {@link MessageCollector} cannot be restarted after this is called (you'll have to create a new object).
     */
    public void shutdown() {
        shutdown(true, true);
    }


    /**
     * A {@link MessageCollector} cannot be restarted after this is called (you'd create a new object).
     * @param interrupt True to interrupt running threads, false to allow them to finish
     * @param waitForShutdown True to wait for a shutdown event for up to 30 seconds
     */
    public void shutdown(final boolean interrupt, final boolean waitForShutdown) {
        // After a waiting shutdown the pool is null and repeat calls do nothing. Without waiting,
        // a later call runs again.
        if (this.threadPool != null) {
            synchronized (this) {
                keepRunning = false;
            }

            if (interrupt) {
                threadPool.shutdownNow();
            } else {
                threadPool.shutdown();
            }

            if (waitForShutdown) {
                try {
                    threadPool.awaitTermination(30, TimeUnit.SECONDS);
                    // Set even if threads are still running when the 30 seconds pass; from then on
                    // start() throws.
                    threadPool = null;
                } catch (InterruptedException e) {
                    log.log(Level.WARNING,"Interrupted during 30 second wait period to shut down this collector: " + this, e);
                }
            }
        }
    }


    @Override
    public String toString() {
        return "MessageCollector{" +
                "queueUrl='" + queueUrl + '\'' +
                ", threadCount=" + threadCount +
                '}';
    }
}

/*
 * Receives messages from an SQS queue and parses each Message element of the response into a
 * Message object. Setters build up the query parameters and return this for chaining, and one of
 * them decides whether call runs the request on the calling thread or on a shared background pool.
 * That daemon pool is static, created on the first waiting call and shared by every instance, and
 * shutdown stops it.
 */
package com.nortetix.aws.sqs;

import com.nortetix.aws.AwsResult;
import com.nortetix.aws.Signer;
import com.nortetix.thread.MyThreadFactory;
import com.nortetix.thread.ThreadUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.jetbrains.annotations.NotNull;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class ReceiveMessage extends SQSRequest {
    /**
     * Set only by setVisibilityTimeout; when true, call sends the request directly on the caller's
     * thread.
     */
    private boolean noWait = false;

    public ReceiveMessage(Signer signer, boolean encrypt, @NotNull String queueUrl) {
        super(signer, encrypt, queueUrl);

        setQueryParam("Action", "ReceiveMessage");
        setQueryParam("AttributeName", "All");
        setQueryParam("MessageAttributeName", "All");
    }

    public ReceiveMessage setMaxNumberOfMessages(int maxNumberOfMessages) {
        // Values outside 1 to 10 are refused before they are sent.
        if (maxNumberOfMessages < 1 || maxNumberOfMessages > 10)
            throw new IllegalArgumentException("MaxNumberOfMessages must be between 1 and 10; called with " + maxNumberOfMessages);
        setQueryParam("MaxNumberOfMessages", String.valueOf(maxNumberOfMessages));

        return this;
    }

    public ReceiveMessage setVisibilityTimeout(int visibilityTimeoutSeconds) {
        // A timeout of 0 selects the direct path; the last call to this setter decides.
        noWait = (visibilityTimeoutSeconds == 0);
        setQueryParam("VisibilityTimeout", String.valueOf(visibilityTimeoutSeconds));

        return this;
    }

    public ReceiveMessage setWaitTimeSeconds(int waitTimeSeconds) {
        setQueryParam("WaitTimeSeconds", String.valueOf(waitTimeSeconds));

        return this;
    }

    /**
     * Waits at most 5 seconds for running receives; if interrupted, the stack trace is printed and
     * the method returns.
     */
    public static void shutdown() {
        // The pool is created lazily, so there may be nothing to shut down
        if (downloadQueue == null) return;
        downloadQueue.shutdown();
        try {
            downloadQueue.awaitTermination(5, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Volatile so a pool created by one thread is visible to others checking for null.
     */
    private static volatile ExecutorService downloadQueue;

    public List<Message> call() throws IOException, InterruptedException {
        Callable<List<Message>> callable = new Callable<List<Message>>() {
            public List<Message> call() throws IOException {
                AwsResult awsResult = sendWithRetry();
                awsResult.validate();

                // Every Message element anywhere in the response becomes one Message, in document
                // order.
                NodeList messages = awsResult.getDocument().getElementsByTagName("Message");

                List<Message> result = new ArrayList<Message>(messages.getLength());
                for (int n = 0; n < messages.getLength(); n++) {
                    Element messageElement = (Element) messages.item(n);
                    result.add(new Message(messageElement));
                }
                return result;
            }
        };

        // On the direct path checked exceptions other than IOException are wrapped in
        // RuntimeException, and runtime exceptions pass through unchanged.
        if (noWait) {
            try {
                return callable.call();
            } catch (IOException e) {
                throw e;
            } catch (RuntimeException re) {
                throw re;
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        } else {
            if (downloadQueue == null) {
                MyThreadFactory threadFactory = new MyThreadFactory("Interruptible ReceiveMessage") {
                    @Override
                    public Thread newThread(@NotNull Runnable r) {
                        Thread result = super.newThread(r);
                        // Daemon threads do not keep the JVM running if shutdown is never called.
                        result.setDaemon(true);
                        return result;
                    }
                };
                // No core threads and a SynchronousQueue hand each task straight to an idle or new
                // thread, and idle threads end after 5 seconds.
                downloadQueue = new ThreadPoolExecutor(0, Integer.MAX_VALUE, 5L, TimeUnit.SECONDS, new SynchronousQueue<Runnable>(), threadFactory);
            }

            Future<List<Message>> future = downloadQueue.submit(callable);
            // The caller waits on the future through ThreadUtil.getInterruptible, which is given
            // IOException.class, and call declares InterruptedException for that wait.
            return ThreadUtil.getInterruptible(future, IOException.class);
        }
    }
}

/*
 * Deletes items or their attributes from one SimpleDB domain in batches run on a worker pool.
 * Callers add an item, then name the attributes or attribute values to remove from it. Items
 * gather in a private request of at most 25, and adding a 26th hands the full request to the pool
 * and starts a fresh one. call() submits the last partial batch, waits for every submitted batch,
 * logs any that failed and shuts the pool down, so an instance serves one run. Every batch it
 * creates shares the same signer, encryption flag, domain and region.
 */
package com.nortetix.aws.simpledb;

import com.nortetix.aws.Region;
import com.nortetix.aws.Signer;
import com.nortetix.thread.MyThreadFactory;

import java.io.IOException;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.jetbrains.annotations.NotNull;

public class BatchDeleteAttributesRequest {

    private static final Logger                        log = Logger.getLogger(BatchPutAttributesRequest.class.getName());
    private final        Signer                        signer;
    private final        boolean                       encrypt;
    private final        String                        domain;
    private final        ExecutorService               sendingThreads;
    /**
     * Futures of all submitted batches in submission order; call() walks this list to wait for
     * each one.
     */
    private final        List<Future<Void>>            waitingBatches;
    /**
     * Null until setRegion is called; it is copied into each batch created afterwards, so batches
     * already submitted keep the region they were given.
     */
    private              Region                        region           = null;
    /**
     * Batch that receives addItem and attribute calls; it is replaced as soon as it is handed to
     * the pool.
     */
    private              SingleBatchDeleteAttributesRequest currentBatch;

    public BatchDeleteAttributesRequest(@NotNull Signer signer, boolean encrypt, String domain, int threadCount) {

        this.waitingBatches = new LinkedList<>();
        this.signer = signer;
        this.encrypt = encrypt;
        this.domain = domain;
        // Executors.newFixedThreadPool rejects a threadCount of zero or less with
        // IllegalArgumentException.
        this.sendingThreads = Executors.newFixedThreadPool(threadCount, new MyThreadFactory("SimpleDB batch deleter"));
        initializeCurrentBatch();
    }
    
    public void setRegion(Region region) {
        this.region = region;
        this.currentBatch.setRegion(region);
    }

    public BatchDeleteAttributesRequest addItem(String itemName) {

        // A batch is sent only when the next item would not fit: with 60 items, the 26th and 51st
        // calls each submit 25 items, and call() submits the remaining 10.
        if (currentBatch.isFull()) {
            // The local copy keeps the task bound to the full batch, because currentBatch is
            // reassigned just below, possibly before the task runs.
            final SingleBatchDeleteAttributesRequest batchToSend = currentBatch;
            waitingBatches.add(sendingThreads.submit(new Callable<Void>() {
                @Override
                public Void call() throws Exception {
                    batchToSend.call();
                    return null;
                }
            }));
            initializeCurrentBatch();
        }

        currentBatch.addItem(itemName);
        return this;
    }

    /**
     * Needs a prior addItem, because the attribute is attached to the item most recently added.
     */
    public BatchDeleteAttributesRequest deleteAttribute(String name) {
        currentBatch.deleteAttribute(name);
        return this;
    }

    public BatchDeleteAttributesRequest deleteAttribute(String name, String value) {
        currentBatch.deleteAttributeValue(name, value);
        return this;
    }

    private void initializeCurrentBatch() {

        currentBatch = new SingleBatchDeleteAttributesRequest(signer, encrypt, domain);
        currentBatch.setRegion(region);
    }

    /**
     * A batch that fails is logged, not rethrown, so the log is the only record of it; the caller
     * sees a normal return.
     */
    public void call() throws IOException {
    
        // Send the current in-process batch now
        waitingBatches.add(sendingThreads.submit(new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                BatchDeleteAttributesRequest.this.currentBatch.call();
                return null;
            }
        }));
    
        // wait for all batches to complete
        for (Future<Void> waitingBatch : waitingBatches) {
        
            // Reset for each future and restored once that future completes; with the flag set
            // again, the next get throws InterruptedException at once and is retried, so the
            // interruption carries through to the end.
            boolean wasInterrupted = false;
            try {
                while (true) {
                
                    try {
                        waitingBatch.get();
                    
                        // Uninterrupted completion
                        break;
                    } catch (InterruptedException e) {
                    
                        // Keep going until batch is sent, but save interruption request
                        wasInterrupted = true;
                        log.log(Level.WARNING, "Processing thread was interrupted, but all SimpleDB batch operations must " +
                            "conclude first. Ignoring interruption.", e);
                    }
                }
            
            } catch (ExecutionException e) {
                log.log(Level.SEVERE, "Batch delete operation failed! Proceeding with other batches normally.", e);
            }
        
            if (wasInterrupted) {
                Thread.currentThread().interrupt();
            }
        }
    
        // Lets the pool threads exit after the queued tasks; any later submit to this pool is
        // rejected.
        sendingThreads.shutdown();
    }

    /**
     * One BatchDeleteAttributes call, numbering items and attributes from 1 in query parameters
     * such as Item.2.Attribute.3.Name.
     */
    private static class SingleBatchDeleteAttributesRequest extends SimpleDbRequest {

        private static final int ITEMS_PER_BATCH = 25;
        /**
         * Count of items added so far, which is also the number of the current item.
         */
        private              int itemIndex       = 0;
        /**
         * Reset by addItem, so attribute numbers restart at 1 for each item.
         */
        private              int attributeIndex  = 0;

        public SingleBatchDeleteAttributesRequest(@NotNull Signer signer, boolean encrypt, String domainName) {
            super(signer, encrypt);
            setQueryParam("Action", "BatchDeleteAttributes");
            setQueryParam("DomainName", domainName);
        }

        boolean isFull() {
            return itemIndex == ITEMS_PER_BATCH;
        }

        public void call() throws IOException {
            // No network call is made for a batch with no items.
            if (itemIndex > 0) {
                log.info("Deleting batch with " + itemIndex + " items from domain '" + getParam("DomainName")
                    + "' in thread " + Thread.currentThread().getName());
                validate(sendWithRetry());
            }
        }

        public void addItem(String itemName) {

            if (itemIndex == ITEMS_PER_BATCH) {
                throw new IllegalStateException("BatchDeleteAttributesRequest already has " + itemIndex
                    + " items; cannot hold any more.");
            }

            itemIndex++;
            attributeIndex = 0;
            
            setQueryParam("Item." + itemIndex + ".ItemName", itemName);
        }

        public void deleteAttribute(String name) {
            attributeIndex++;
            setQueryParam("Item." + itemIndex + ".Attribute." + attributeIndex + ".Name", name);
        }

        /**
         * Reuses deleteAttribute to advance the attribute number, then writes Value under that
         * same number so the name and value pair up.
         */
        public void deleteAttributeValue(String name, String value) {
            deleteAttribute(name);
            setQueryParam("Item." + itemIndex + ".Attribute." + attributeIndex + ".Value", value);
        }
    }
}

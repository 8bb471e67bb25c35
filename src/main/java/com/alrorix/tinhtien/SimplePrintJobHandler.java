/*
 * Polls one restaurant's Firestore print-job collection for pending jobs and claims each one in a
 * transaction. Each claimed job goes to a caller-supplied PrintJobProcessor, and the document is
 * then deleted on success or marked failed. start() launches a worker thread that loops:
 * findPendingJobs fetches up to five of the oldest pending documents, and claimJob flips each one
 * to printing. Claimed jobs are then split into chunk groups, which run one after another in
 * chunkIndex order on one thread per group, and independent jobs, which run on one thread each.
 * The worker waits for a round's threads, up to 120 seconds, then sleeps 800 ms and polls again. A
 * static lock and active-instance reference make a newly started handler stop the previous one,
 * and stop() clears the flag that ends the loop.
 */
package com.alrorix.tinhtien;

import android.util.Log;

import com.google.android.gms.tasks.Tasks;
import com.google.firebase.Timestamp;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.Query;
import com.google.firebase.firestore.QuerySnapshot;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Simple Print Job Handler - polling version
 * - Polls Firestore every 800ms for pending jobs
 * - Claims jobs atomically with a transaction before printing
 * - Chunked jobs are printed sequentially per group, other jobs in parallel
 */
public class SimplePrintJobHandler {
    
    private static final String TAG = "SimplePrintJobHandler";
    // Default collection; can be overridden per handler
    private static final String DEFAULT_COLLECTION = "printJobsV2";
    /**
     * A repeated identical message is dropped when it arrives less than this many milliseconds
     * after the last copy that was actually written; see log().
     */
    private static final long LOG_DEDUP_INTERVAL_MS = 100L;
    
    // Singleton enforcement - prevent multiple instances
    private static final Object INSTANCE_LOCK = new Object();
    /**
     * The handler most recently started through start(); read and written only under
     * INSTANCE_LOCK, and stop() clears it only when the stopping handler is the one recorded here.
     */
    private static SimplePrintJobHandler activeInstance = null;
    /**
     * Worker thread of activeInstance, kept beside it under the same lock so a newly starting
     * handler can join or interrupt it.
     */
    private static Thread activeWorkerThread = null;
    
    // Configuration
    private String restaurantId;
    /**
     * Written into the claimedBy field of every job this handler claims.
     */
    private String deviceId;
    /**
     * Name of the job subcollection under restaurants/{restaurantId}; never null or empty once the
     * constructor has run.
     */
    private String collectionName;
    
    // Firebase
    private FirebaseFirestore db;
    
    // Worker thread
    private AtomicBoolean isRunning = new AtomicBoolean(false);
    private AtomicBoolean isProcessing = new AtomicBoolean(false);
    /**
     * Created fresh on each start() to run workerLoop; stop() interrupts it and joins it for up to
     * 5 s.
     */
    private Thread workerThread;
    
    // Log deduplication
    private String lastLogMessage = "";
    /**
     * Time of the last message that was written, not of the last one offered; with lastLogMessage
     * it drives the duplicate check in log().
     */
    private long lastLogTime = 0;
    
    // Callbacks
    private PrintJobProcessor processor;
    /**
     * Optional; when null, log() writes only to Logcat.
     */
    private LogCallback logCallback;
    
    /**
     * Interface for processing print jobs
     * Implement this to handle actual printing logic
     */
    public interface PrintJobProcessor {
        /**
         * Process a print job
         * @param jobId Job ID
         * @param jobData Job data from Firebase
         * @return PrintResult with success/failure status
         */
        PrintResult process(String jobId, PrintJobData jobData);
    }
    
    /**
     * Interface for logging
     */
    public interface LogCallback {
        void onLog(String message);
    }
    
    /**
     * Print job data structure
     */
    public static class PrintJobData {
        /**
         * The value "label" also turns the paper cut off by default when the document has no
         * shouldCut field, see parseJobData.
         */
        public String type;
        public String imageBase64;
        /**
         * Holds only the String entries of the document's images array; null when that field is
         * absent, not a list, or holds no strings.
         */
        public List<String> labelImages;
        public String paperSize;
        public String priority;
        public String tableName;
        public String orderCode;
        
        // Chunk support for large images
        public int chunkIndex = 0;      // Which chunk (0, 1, 2, ...)
        public int chunkCount = 1;      // Total chunks (1 = no chunking)
        public String chunkGroupId;     // Links chunks from same image
        public boolean shouldCut = true; // Whether to cut paper after print
        public String format;           // Optional format
        public Map<String, Object> printData; // Structured print payload
        
        public PrintJobData() {}
    }
    
    /**
     * Print result
     */
    public static class PrintResult {
        /**
         * The worker deletes the job when this is true and marks it failed with errorMessage when
         * it is false.
         */
        public boolean success;
        public String errorMessage;
        
        public PrintResult(boolean success, String errorMessage) {
            this.success = success;
            this.errorMessage = errorMessage;
        }
    }
    
    /**
     * Constructor
     */
    public SimplePrintJobHandler(String restaurantId, String deviceId, String collectionName, PrintJobProcessor processor, LogCallback logCallback) {
        this.restaurantId = restaurantId;
        this.deviceId = deviceId;
        // Normalize collection name; allow fallback to printJobsV2 when not provided
        this.collectionName = (collectionName != null && !collectionName.isEmpty())
                ? collectionName
                : DEFAULT_COLLECTION;
        this.processor = processor;
        this.logCallback = logCallback;
        // Uses the default Firebase app's Firestore instance; every query, transaction and write
        // of this handler goes through it.
        this.db = FirebaseFirestore.getInstance();
        
        log("SimplePrintJobHandler created for restaurant: " + restaurantId + ", collection: " + this.collectionName);
    }

    /**
     * Constructor using the default collection
     */
    public SimplePrintJobHandler(String restaurantId, String deviceId, PrintJobProcessor processor, LogCallback logCallback) {
        // Passes the default collection explicitly, which the main constructor would also choose
        // for a null or empty name.
        this(restaurantId, deviceId, DEFAULT_COLLECTION, processor, logCallback);
    }
    /**
     * Check if any handler instance is currently active
     * @return true if a handler is already running
     */
    public static boolean isAnyHandlerActive() {
        // Reads under INSTANCE_LOCK so it sees the same activeInstance that start() and stop()
        // maintain; a recorded handler whose flag is already false counts as inactive.
        synchronized (INSTANCE_LOCK) {
            return activeInstance != null && activeInstance.isRunning.get();
        }
    }
    
    /**
     * Stop any active handler instance (for cleanup)
     */
    public static void stopActiveHandler() {
        synchronized (INSTANCE_LOCK) {
            if (activeInstance != null) {
                Log.d(TAG, "\ud83d\uded1 Force stopping active handler instance");
                // stop() takes INSTANCE_LOCK again, which is allowed because Java monitors are
                // reentrant, and it blocks for up to 5 s joining the worker while the lock is
                // held.
                activeInstance.stop();
            }
        }
    }
    
    /**
     * Log message with deduplication. Synchronized, since print threads log at the same time.
     */
    private synchronized void log(String message) {
        long currentTime = System.currentTimeMillis();
        // Writes when the text differs from the last written one or at least 100 ms have passed;
        // e.g. the same text at t=1000 is written, at t=1050 dropped, and at t=1100 written again
        // because lastLogTime still holds 1000.
        if (!message.equals(lastLogMessage) || (currentTime - lastLogTime) >= LOG_DEDUP_INTERVAL_MS) {
            lastLogMessage = message;
            lastLogTime = currentTime;
            Log.d(TAG, message);
            if (logCallback != null) {
                // An exception from the callback is caught here so it does not propagate into a
                // print thread or the worker loop.
                try {
                    logCallback.onLog(message);
                } catch (Exception e) {
                    Log.e(TAG, "Error in log callback", e);
                }
            }
        }
    }
    /**
     * Start handler - begins polling with singleton enforcement
     */
    public void start() {
        synchronized (INSTANCE_LOCK) {
            // Calling start() on a handler that is already running only logs, so it does not spawn
            // a second worker for this instance.
            if (isRunning.get()) {
                log("\u26a0\ufe0f This handler already running");
                return;
            }
            
            // Check if another instance is active
            if (activeInstance != null && activeInstance != this && activeInstance.isRunning.get()) {
                // The previous handler is stopped first so two workers do not poll and claim in
                // the same collection at once; its stop() joins its worker for up to 5 s before
                // this continues.
                log("\u26a0\ufe0f Another handler instance already active - stopping it first");
                activeInstance.stop();
                
                // Wait for old thread to fully terminate
                if (activeWorkerThread != null && activeWorkerThread.isAlive()) {
                    try {
                        log("\u23f3 Waiting for old worker thread to terminate...");
                        activeWorkerThread.join(5000); // Wait up to 5 seconds
                        if (activeWorkerThread.isAlive()) {
                            log("\u26a0\ufe0f Old worker thread still alive after 5s, interrupting...");
                            activeWorkerThread.interrupt();
                        }
                    } catch (InterruptedException e) {
                        log("\u26a0\ufe0f Interrupted while waiting for old worker thread");
                        Thread.currentThread().interrupt();
                    }
                }
            }
            
            // The flag is set before the thread starts so workerLoop's first loop check sees true
            // instead of exiting at once.
            isRunning.set(true);
            
            // Start worker thread
            workerThread = new Thread(this::workerLoop);
            workerThread.setName("SimplePrintJobHandler-Worker");
            workerThread.start();
            
            // Mark as active instance
            activeInstance = this;
            // Recorded only after the thread has started, all under INSTANCE_LOCK, so
            // isAnyHandlerActive and stopActiveHandler see either the old state or the complete
            // new one.
            activeWorkerThread = workerThread;
            
            log("\u2705 Handler started - Polling every 800ms (singleton enforced)");
        }
    }
    
    /**
     * Stop handler
     */
    public void stop() {
        synchronized (INSTANCE_LOCK) {
            if (!isRunning.get()) {
                return;
            }
            
            // Clearing the flag first makes the worker's loop condition fail at its next check,
            // and the interrupt below wakes it out of a sleep or the latch wait.
            isRunning.set(false);
            
            // Interrupt and wait for worker thread
            if (workerThread != null) {
                workerThread.interrupt();
                try {
                    // Waits at most 5 s for workerLoop to notice the flag or the interrupt; print
                    // threads that the worker started are not joined here and keep running until
                    // their processor call returns.
                    workerThread.join(5000); // Wait up to 5 seconds for clean termination
                } catch (InterruptedException e) {
                    Log.e(TAG, "Error waiting for worker thread", e);
                }
            }
            
            // Clear active instance reference
            if (activeInstance == this) {
                activeInstance = null;
                activeWorkerThread = null;
            }
            
            log("\ud83d\uded1 Handler stopped (singleton cleared)");
        }
    }

    /**
     * Main worker loop - polls every 800ms for additional jobs
     */
    private void workerLoop() {
        log("\ud83d\ude80 Worker thread started (chunk-aware: sequential per group, parallel across groups)");
        
        // The loop ends when stop() clears isRunning or the thread is interrupted; every path
        // through the body pauses before the next poll, 800 ms normally and 5 s after an
        // unexpected exception.
        while (isRunning.get() && !Thread.currentThread().isInterrupted()) {
            try {
                // At most five of the oldest pending jobs per round; null stands for both no jobs
                // and a failed query, and both lead to the plain 800 ms sleep.
                List<DocumentSnapshot> pendingJobs = findPendingJobs(5);
                
                if (pendingJobs != null && !pendingJobs.isEmpty()) {
                    // Claim all found jobs
                    List<DocumentSnapshot> claimedJobs = new ArrayList<>();
                    for (DocumentSnapshot jobDoc : pendingJobs) {
                        String jobId = jobDoc.getId();
                        // Claims run one at a time on this thread; a job that another device or
                        // handler moved off pending in the meantime is skipped, so only documents
                        // this handler flipped to printing get printed.
                        if (claimJob(jobId)) {
                            claimedJobs.add(jobDoc);
                        } else {
                            // Log lines use only the first eight characters of an id; shorter ids
                            // are used whole.
                            Log.d(TAG, "\u23ed\ufe0f Job already claimed: " + jobId.substring(0, Math.min(8, jobId.length())));
                        }
                    }
                    
                    // Every candidate was claimed elsewhere, so nothing runs this round.
                    if (claimedJobs.isEmpty()) {
                        Thread.sleep(800L);
                        continue;
                    }
                    
                    // Group chunked jobs by groupId (must be processed sequentially)
                    // Non-chunked jobs (chunkGroupId == null) are processed individually (parallel)
                    Map<String, List<DocumentSnapshot>> chunkGroups = new HashMap<>();
                    List<DocumentSnapshot> independentJobs = new ArrayList<>();
                    
                    for (DocumentSnapshot jobDoc : claimedJobs) {
                        // A non-empty chunkGroupId puts the job into its group's list, and null or
                        // empty makes it independent. Only chunks claimed in this round are
                        // grouped, so chunks of one group fetched in different polls run in
                        // different rounds.
                        String groupId = jobDoc.getString("chunkGroupId");
                        if (groupId != null && !groupId.isEmpty()) {
                            // Part of a chunk group -> must be sequential
                            if (!chunkGroups.containsKey(groupId)) {
                                chunkGroups.put(groupId, new ArrayList<>());
                            }
                            chunkGroups.get(groupId).add(jobDoc);
                        } else {
                            // Independent job -> can be parallel
                            independentJobs.add(jobDoc);
                        }
                    }
                    
                    // Sort each chunk group by chunkIndex (ensure correct order)
                    for (List<DocumentSnapshot> group : chunkGroups.values()) {
                        // A missing chunkIndex sorts as 0; e.g. claimed indices 2, 0, 1 become 0,
                        // 1, 2 so the pieces go to the processor in index order.
                        group.sort((a, b) -> {
                            Long indexA = a.getLong("chunkIndex");
                            Long indexB = b.getLong("chunkIndex");
                            int ia = indexA != null ? indexA.intValue() : 0;
                            int ib = indexB != null ? indexB.intValue() : 0;
                            return Integer.compare(ia, ib);
                        });
                    }
                    
                    // Process: each chunk group sequentially in its own thread,
                    // while independent jobs are processed in parallel
                    int totalUnits = independentJobs.size() + chunkGroups.size();
                    // One count per unit of work, e.g. three independent jobs plus one group of
                    // two chunks gives 4; each thread counts down exactly once in its finally
                    // block.
                    CountDownLatch done = new CountDownLatch(totalUnits);
                    
                    // Start chunk group threads (each group sequential internally)
                    for (Map.Entry<String, List<DocumentSnapshot>> entry : chunkGroups.entrySet()) {
                        String groupId = entry.getKey();
                        List<DocumentSnapshot> groupJobs = entry.getValue();
                        // Inside this thread, completed counts chunks printed successfully and so
                        // also equals the list position of the chunk being processed, which lets
                        // both failure paths slice off the rest of the group.
                        new Thread(() -> {
                            // Chunks from the one that fails or throws on are marked failed, so
                            // none of the group's claimed chunks stays "printing".
                            int completed = 0;
                            try {
                                Log.d(TAG, "\ud83d\udce6 Processing chunk group: " + groupId + " (" + groupJobs.size() + " chunks)");
                                for (DocumentSnapshot jobDoc : groupJobs) {
                                    String jobId = jobDoc.getId();
                                    String shortId = jobId.substring(0, Math.min(8, jobId.length()));
                                    String jobType = jobDoc.getString("type") != null ? jobDoc.getString("type") : "?";
                                    PrintJobData jobData = parseJobData(jobDoc);
                                    // The processor is called for each chunk only after the
                                    // previous chunk returned and its deletion was requested,
                                    // which keeps a group strictly sequential.
                                    PrintResult result = processor.process(jobId, jobData);
                                    if (result.success) {
                                        markJobAsCompleted(jobId);
                                        completed++;
                                        log(shortId + " (" + jobType + " chunk " + jobData.chunkIndex + "/" + jobData.chunkCount + "): \u2705");
                                    } else {
                                        markJobAsFailed(jobId, result.errorMessage);
                                        log(shortId + " (" + jobType + " chunk " + jobData.chunkIndex + "/" + jobData.chunkCount + "): \u274c " + result.errorMessage);
                                        // Don't continue with remaining chunks if one fails
                                        for (DocumentSnapshot rest : groupJobs.subList(completed + 1, groupJobs.size())) {
                                            markJobAsFailed(rest.getId(), "Chunk " + jobData.chunkIndex + " failed: " + result.errorMessage);
                                        }
                                        break;
                                    }
                                }
                            } catch (Exception e) {
                                // As with a single job, an exception (or a null PrintResult) is a
                                // failure, of the chunk that threw and of those after it.
                                Log.e(TAG, "\u274c Chunk group error: " + groupId, e);
                                // Starts at completed rather than completed + 1 because the chunk
                                // that threw has not been marked yet; e.g. a throw at position 1
                                // of three marks positions 1 and 2. A null PrintResult lands here
                                // through the NullPointerException on result.success.
                                for (DocumentSnapshot rest : groupJobs.subList(completed, groupJobs.size())) {
                                    markJobAsFailed(rest.getId(), "Processing error: " + e.getMessage());
                                }
                            } finally {
                                // Counted down once per group, not per chunk, matching how
                                // totalUnits counts groups.
                                done.countDown();
                            }
                        }, "ChunkGroup-" + groupId.substring(0, Math.min(8, groupId.length()))).start();
                    }
                    
                    // Start independent job threads (parallel)
                    for (DocumentSnapshot jobDoc : independentJobs) {
                        String jobId = jobDoc.getId();
                        String shortId = jobId.substring(0, Math.min(8, jobId.length()));
                        String jobType = jobDoc.getString("type") != null ? jobDoc.getString("type") : "?";
                        // Id, type and parsed data are read on the worker thread before the print
                        // thread starts, so an exception from parseJobData here reaches the loop's
                        // outer catch rather than this job's own handler.
                        PrintJobData jobData = parseJobData(jobDoc);
                        new Thread(() -> {
                            try {
                                // Same outcome rules as a chunk, but with no follow-on jobs:
                                // success deletes the document, while a failure or exception marks
                                // only this job failed.
                                PrintResult result = processor.process(jobId, jobData);
                                if (result.success) {
                                    markJobAsCompleted(jobId);
                                    log(shortId + " (" + jobType + "): \u2705");
                                } else {
                                    markJobAsFailed(jobId, result.errorMessage);
                                    log(shortId + " (" + jobType + "): \u274c " + result.errorMessage);
                                }
                            } catch (Exception e) {
                                markJobAsFailed(jobId, "Processing error: " + e.getMessage());
                                log(shortId + " (" + jobType + "): \u274c " + e.getMessage());
                            } finally {
                                done.countDown();
                            }
                        }, "Print-" + shortId).start();
                    }
                    
                    // Wait for ALL threads to finish before next poll
                    try {
                        // Holds back the next poll until every thread of this round has counted
                        // down or 120 s have passed; after the timeout the loop carries on even if
                        // some threads are still printing.
                        done.await(120, TimeUnit.SECONDS);
                    } catch (InterruptedException e) {
                        // An interrupt here comes from stop() or from a newer handler's start();
                        // restoring the flag and breaking ends the worker without waiting for the
                        // remaining threads.
                        Thread.currentThread().interrupt();
                        break;
                    }
                    
                    Thread.sleep(800L);
                } else {
                    Thread.sleep(800L);
                }
                
            } catch (InterruptedException e) {
                // Sleeps and latch waits throw here on interrupt; the flag is restored before
                // breaking so the thread's interrupted state stays visible.
                Log.d(TAG, "Worker thread interrupted");
                Thread.currentThread().interrupt();
                break;
            } catch (Exception e) {
                // Any other error thrown on this thread, such as from parsing or Firestore, is
                // logged and followed by a 5 s pause so a lasting failure does not spin the loop.
                log("\u274c Worker error: " + e.getMessage());
                try {
                    Thread.sleep(5000L); // Wait before retry
                } catch (InterruptedException ie) {
                    Thread.currentThread().interrupt();
                    break;
                }
            }
        }
        
        log("\ud83d\uded1 Worker thread stopped");
    }
    
    /**
     * Find up to `limit` oldest pending jobs
     */
    private List<DocumentSnapshot> findPendingJobs(int limit) {
        try {
            // Filters on status equal to pending and orders by createdAt, oldest first; limit caps
            // the batch at the caller's value, 5 from workerLoop.
            Query query = db.collection("restaurants")
                    .document(restaurantId)
                    .collection(collectionName)
                    .whereEqualTo("status", "pending")
                    .orderBy("createdAt", Query.Direction.ASCENDING)
                    .limit(limit);
            
            com.google.android.gms.tasks.Task<QuerySnapshot> task = query.get();
            // Tasks.await blocks the calling background thread for up to 10 s; it must not be
            // called on the main thread.
            @SuppressWarnings("deprecation")
            QuerySnapshot snapshot = Tasks.await(task, 10, TimeUnit.SECONDS);
            
            // Copies the documents into a new list; an empty result falls through to null, the
            // same as every error case below.
            if (snapshot != null && !snapshot.isEmpty()) {
                List<DocumentSnapshot> jobs = new ArrayList<>();
                for (DocumentSnapshot doc : snapshot.getDocuments()) {
                    jobs.add(doc);
                }
                return jobs;
            }
        } catch (java.util.concurrent.TimeoutException e) {
            Log.w(TAG, "\u23f0 [QUERY] Timeout finding pending jobs", e);
        } catch (java.util.concurrent.ExecutionException e) {
            Log.e(TAG, "\u274c [QUERY ERROR] Error finding pending jobs", e);
        } catch (InterruptedException e) {
            Log.e(TAG, "\u274c [QUERY] Interrupted", e);
            // The interrupt flag is restored so the worker's next sleep throws and its loop ends.
            Thread.currentThread().interrupt();
        } catch (Exception e) {
            Log.e(TAG, "\u274c [QUERY] Exception: " + e.getMessage(), e);
        }
        return null;
    }

    /**
     * Find oldest pending job
     */
    private DocumentSnapshot findOldestPendingJob() {
        try {
            // Log Firebase path being queried
            String collectionPath = "restaurants/" + restaurantId + "/" + collectionName;
            Log.d(TAG, "\ud83d\udd0d [QUERY] Searching for pending jobs in: " + collectionPath);
            
            Query query = db.collection("restaurants")
                .document(restaurantId)
                .collection(collectionName)
                .whereEqualTo("status", "pending")
                .orderBy("createdAt", Query.Direction.ASCENDING)
                .limit(1);
            
            com.google.android.gms.tasks.Task<QuerySnapshot> task = query.get();
            
            try {
                @SuppressWarnings("deprecation")
                QuerySnapshot snapshot = Tasks.await(task, 10, TimeUnit.SECONDS);
                
                if (snapshot != null && !snapshot.isEmpty()) {
                    Log.d(TAG, "\u2705 [QUERY] Found " + snapshot.size() + " pending job(s)");
                    return snapshot.getDocuments().get(0);
                } else {
                    Log.d(TAG, "\ud83d\udced [QUERY] No pending jobs found");
                }
            } catch (java.util.concurrent.TimeoutException e) {
                Log.w(TAG, "\u23f0 [QUERY] Timeout finding pending job", e);
            } catch (java.util.concurrent.ExecutionException e) {
                // Check if it's an index requirement error
                Log.e(TAG, "\u274c\u274c\u274c [QUERY ERROR] Error finding pending job", e);
                Log.e(TAG, "\u274c\u274c\u274c [QUERY ERROR] Cause: " + (e.getCause() != null ? e.getCause().getMessage() : "unknown"));
                if (e.getCause() != null) {
                    String errorMsg = e.getCause().getMessage();
                    if (errorMsg != null && errorMsg.contains("index")) {
                        Log.e(TAG, "\ud83d\udd17\ud83d\udd17\ud83d\udd17 [INDEX REQUIRED] Firebase requires composite index!");
                        Log.e(TAG, "\ud83d\udd17\ud83d\udd17\ud83d\udd17 [INDEX LINK] Check the error message above for the link to create index");
                        Log.e(TAG, "\ud83d\udd17\ud83d\udd17\ud83d\udd17 Full error: " + errorMsg);
                    }
                }
            } catch (InterruptedException e) {
                Log.e(TAG, "\u274c [QUERY] Interrupted finding pending job", e);
                Thread.currentThread().interrupt();
            }
        } catch (Exception e) {
            Log.e(TAG, "\u274c\u274c\u274c [QUERY EXCEPTION] Error finding pending job: " + e.getMessage(), e);
        }
        
        return null;
    }
    
    /**
     * Claim a job using Firebase Transaction (atomic operation)
     */
    private boolean claimJob(String jobId) {
        DocumentReference jobRef = db.collection("restaurants")
                .document(restaurantId)
                .collection(collectionName)
                .document(jobId);
        
        try {
            // The transaction reads and writes the same document, so two claimants cannot both see
            // pending and both set printing; Firestore may rerun this function when the document
            // changes underneath it, so it only reads, stages the update and returns a flag.
            com.google.android.gms.tasks.Task<Boolean> task = db.runTransaction(transaction -> {
                DocumentSnapshot snapshot = transaction.get(jobRef);
                
                // A job deleted since the query, for example one already printed and removed,
                // cannot be claimed.
                if (!snapshot.exists()) {
                    return false;
                }
                
                String currentStatus = snapshot.getString("status");
                // Only a pending job is claimed; printing, failed or any other status leaves the
                // document untouched and returns false.
                if ("pending".equals(currentStatus)) {
                    // Claim the job
                    Map<String, Object> updates = new HashMap<>();
                    updates.put("status", "printing");
                    updates.put("claimedBy", deviceId);
                    // claimedAt and processingStartedAt come from two separate Timestamp.now()
                    // calls and can differ slightly.
                    updates.put("claimedAt", Timestamp.now());
                    updates.put("processingStartedAt", Timestamp.now());
                    transaction.update(jobRef, updates);
                    return true;
                }
                
                return false; // Already claimed
            });
            
            @SuppressWarnings("deprecation")
            Boolean result = Tasks.await(task, 5, TimeUnit.SECONDS);
            // A null or false result and any exception, including the 5 s timeout, all count as
            // not claimed, so the worker skips the job this round.
            return result != null && result;
        } catch (java.util.concurrent.TimeoutException e) {
            Log.w(TAG, "Timeout claiming job: " + jobId, e);
            return false;
        } catch (java.util.concurrent.ExecutionException e) {
            Log.e(TAG, "Error claiming job: " + jobId, e);
            return false;
        } catch (Exception e) {
            Log.e(TAG, "Error claiming job: " + jobId, e);
            return false;
        }
    }
    
    /**
     * Parse job data from Firebase document
     */
    private PrintJobData parseJobData(DocumentSnapshot doc) {
        // Copies fields from the snapshot into a new PrintJobData; absent fields stay null, except
        // the chunk and cut fields, which get defaults below.
        PrintJobData jobData = new PrintJobData();
        jobData.type = doc.getString("type");
        jobData.imageBase64 = doc.getString("imageBase64");
        jobData.paperSize = doc.getString("paperSize");
        jobData.priority = doc.getString("priority");
        jobData.tableName = doc.getString("tableName");
        jobData.orderCode = doc.getString("orderCode");
        
        // Handle label print jobs with multiple images
        Object imagesObj = doc.get("images");
        // Non-string entries are dropped; e.g. a list holding two strings and a number yields two
        // label images, and an empty or all-non-string list yields null.
        if (imagesObj instanceof List) {
            List<?> rawList = (List<?>) imagesObj;
            jobData.labelImages = new ArrayList<>();
            for (Object item : rawList) {
                if (item instanceof String) {
                    jobData.labelImages.add((String) item);
                }
            }
            if (jobData.labelImages.isEmpty()) {
                jobData.labelImages = null;
            }
        }
        
        // Parse chunk fields
        Long chunkIdx = doc.getLong("chunkIndex");
        // Firestore integers come back as Long; a missing chunkIndex means 0 and a missing
        // chunkCount means 1, i.e. a single job that is not chunked.
        jobData.chunkIndex = chunkIdx != null ? chunkIdx.intValue() : 0;
        Long chunkCnt = doc.getLong("chunkCount");
        jobData.chunkCount = chunkCnt != null ? chunkCnt.intValue() : 1;
        jobData.chunkGroupId = doc.getString("chunkGroupId");
        Boolean shouldCutVal = doc.getBoolean("shouldCut");
        // Without an explicit shouldCut, label jobs default to no cut and every other type,
        // including a null type, to cutting; e.g. type "label" gives false and type "receipt"
        // gives true.
        if (shouldCutVal == null) {
            jobData.shouldCut = !"label".equals(jobData.type);
        } else {
            jobData.shouldCut = shouldCutVal;
        }
        jobData.format = doc.getString("format");

        Object printDataObj = doc.get("printData");
        // Any value that is not a map is ignored and printData stays null; the unchecked cast
        // takes the map's keys to be strings.
        if (printDataObj instanceof Map) {
            @SuppressWarnings("unchecked")
            Map<String, Object> dataMap = (Map<String, Object>) printDataObj;
            jobData.printData = dataMap;
        }
        
        return jobData;
    }
    
    /**
     * Mark a job as completed by deleting it
     */
    private void markJobAsCompleted(String jobId) {
        // Success is recorded by deleting the document rather than by setting a status; the delete
        // is asynchronous and this method returns before it finishes, and a failure is only
        // logged.
        DocumentReference jobRef = db.collection("restaurants")
                .document(restaurantId)
                .collection(collectionName)
                .document(jobId);
        
        // Delete the job instead of marking as completed
        jobRef.delete()
                .addOnSuccessListener(aVoid -> 
                        Log.d(TAG, "\u2705 Job deleted (completed): " + jobId))
                .addOnFailureListener(e -> 
                        Log.e(TAG, "\u274c Failed to delete job: " + jobId, e));
    }
    
    /**
     * Mark a job as failed
     */
    private void markJobAsFailed(String jobId, String errorMessage) {
        // Reads the document and then writes the failure in a separate asynchronous update, both
        // after this method returns; the read and the write are not one transaction.
        DocumentReference jobRef = db.collection("restaurants")
                .document(restaurantId)
                .collection(collectionName)
                .document(jobId);
        
        // Get current retryCount first
        jobRef.get().addOnSuccessListener(doc -> {
            // A job deleted in the meantime gets no failure record.
            if (doc.exists()) {
                Long currentRetry = doc.getLong("retryCount");
                // Increments the stored counter, e.g. a missing retryCount becomes 1 and 2 becomes
                // 3; the new failed status keeps the job out of the pending-only query.
                int retryCount = currentRetry != null ? currentRetry.intValue() : 0;
                
                Map<String, Object> updates = new HashMap<>();
                updates.put("status", "failed");
                updates.put("lastError", errorMessage);
                updates.put("retryCount", retryCount + 1);
                updates.put("lastAttemptAt", Timestamp.now());
                updates.put("updatedAt", Timestamp.now());
                
                jobRef.update(updates)
                        .addOnSuccessListener(aVoid -> 
                                Log.d(TAG, "\u2705 Job marked as failed: " + jobId + ", Error: " + errorMessage))
                        .addOnFailureListener(e -> 
                                Log.e(TAG, "\u274c Failed to mark job as failed: " + jobId, e));
            }
        }).addOnFailureListener(e -> 
                Log.e(TAG, "\u274c Failed to get job for failure update: " + jobId, e));
    }
}

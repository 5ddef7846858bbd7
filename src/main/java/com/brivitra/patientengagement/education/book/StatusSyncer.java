package com.brivitra.patientengagement.education.book;

import android.os.Handler;
import android.os.Looper;

import com.brivitra.patientengagement.core.session.EncounterContext;
import com.brivitra.patientengagement.core.webservice.IWebService;
import com.brivitra.patientengagement.core.webservice.OnWebServiceCompleteListener;
import com.brivitra.patientengagement.core.webservice.OnWebServiceErrorListener;
import com.brivitra.patientengagement.core.webservice.WebServiceFailedException;
import com.brivitra.patientengagement.education.EducationWebServices;
import com.brivitra.patientengagement.education.enums.ReadStatus;
import com.brivitra.patientengagement.education.models.EducationElement;
import com.brivitra.patientengagement.education.models.TitleStatus;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Tracks each page status by element key through three stages: pending, then sending, then sent.
 * Only one batch is in flight at a time, and further changes wait as pending.
 */
class StatusSyncer {
    private final EncounterContext encounterContext;
    private Map<String, String> pendingStatuses = new HashMap<>();
    private Map<String, String> sendingStatuses = new HashMap<>();
    private Map<String, String> sentStatuses = new HashMap<>();
    private Timer timer = new Timer();
    private TimerTask flushTask;

    StatusSyncer(final EncounterContext encounterContext) {
        this.encounterContext = encounterContext;
    }

    void recordStatus(ReadStatus status, EducationElement currentPage) {
        // The status we want to update with
        String statusString = ReadStatus.getStatusCode(status);

        // Checking if this status conflicts with statuses that are sending / have already been sent
        // If it is not different, then check if it matches what we are trying to send.
        // If it is different, just mark it as pending and resend in case of latency
        if (sendingStatuses.containsKey(currentPage.getElementKey())){
            String sendingStatus = sendingStatuses.get(currentPage.getElementKey());
            if(!sendingStatus.equalsIgnoreCase(statusString)){
                pendingStatuses.put(currentPage.getElementKey(), statusString);
            } else {
                pendingStatuses.remove(currentPage.getElementKey());
            }
        } else if (sentStatuses.containsKey(currentPage.getElementKey())){
            String sentStatus = sentStatuses.get(currentPage.getElementKey());
            if(!sentStatus.equalsIgnoreCase(statusString)){
                pendingStatuses.put(currentPage.getElementKey(), statusString);
            } else {
                pendingStatuses.remove(currentPage.getElementKey());
            }
        } else {
            pendingStatuses.put(currentPage.getElementKey(), statusString);
        }

        //If we have too many items to sync, sync them now
        if(pendingStatuses.size() > 20) {
            flush(true);
        } else {
            //sync after 5 seconds of inactivity if we have 20 or fewer pending items
            scheduleFlush();
        }
    }

    void flushNow() {
        flush(true);
    }

    void flushOnce() {
        flush(false);
    }

    private void scheduleFlush() {
        cancelScheduledFlush();
        flushTask = new TimerTask() {
            @Override
            public void run() {
                flush(false);
            }
        };
        // The delay is in milliseconds, so 5000 means the flush runs after 5 seconds without a
        // newer status.
        timer.schedule(flushTask, 5000);
    }

    private void cancelScheduledFlush() {
        if(flushTask != null) {
            flushTask.cancel();
            flushTask = null;
        }
    }

    /**
     * Called from the timer thread and from the main thread. When a batch is already in flight,
     * the call either retries in 5 seconds or gives up, depending on reschedule.
     */
    private synchronized void flush(final boolean reschedule) {
        cancelScheduledFlush();
        if(!sendingStatuses.isEmpty()) {
            if(reschedule) {
                scheduleFlush();
            }
            return;
        }
        if(pendingStatuses.isEmpty()) {
            return;
        }
        // Flushes coming from the timer thread are handed to the main looper, so the send runs on
        // the main thread.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Send the statuses on the main thread
                sendStatuses(reschedule);
            }
        });
    }

    private synchronized void sendStatuses(final boolean reschedule) {
        if(!sendingStatuses.isEmpty() || pendingStatuses.isEmpty()) {
            return;
        }
        List<TitleStatus> statuses = new ArrayList<>();

        // The whole pending map moves to sending in one batch. New statuses recorded afterwards go
        // into pending and are compared against this batch.
        for(Map.Entry<String, String> entry : pendingStatuses.entrySet()) {
            statuses.add(new TitleStatus(entry.getKey(), entry.getValue()));
            sendingStatuses.put(entry.getKey(), entry.getValue());
        }
        pendingStatuses.clear();

        // With no encounter selected, the batch goes back to pending so a later flush can send it.
        if(encounterContext.getEncounter() == null) {
            pendingStatuses.putAll(sendingStatuses);
            sendingStatuses.clear();
            return;
        }

        IWebService<Void> webService = EducationWebServices.getInstance()
                .updateEducationStatus(statuses, encounterContext, encounterContext.getEncounter().getContactSerialNumber(), encounterContext.getEncounter().getUniqueContactIdentifier());

        //Update the sending and sent lists on success and failure
        webService.setOnCompleteListener(new OnWebServiceCompleteListener<Void>() {
            @Override
            public void onWebServiceComplete(Void data) {
                // On success the sent map keeps the last status per page. Later identical statuses
                // are then dropped instead of being resent.
                for(Map.Entry<String, String> entry : sendingStatuses.entrySet()) {
                    sentStatuses.put(entry.getKey(), entry.getValue());
                }
                sendingStatuses.clear();
            }
        });
        webService.setOnErrorListener(new OnWebServiceErrorListener() {
            @Override
            public void onWebServiceError(WebServiceFailedException e) {
                // Keep as many of the sending statuses that aren't already pending again
                for(Map.Entry<String, String> entry : sendingStatuses.entrySet()) {
                    // A newer pending status for the same page wins over the failed one being
                    // restored.
                    if(!pendingStatuses.containsKey(entry.getKey())) {
                        pendingStatuses.put(entry.getKey(), entry.getValue());
                    }
                }
                sendingStatuses.clear();

                //if we can reschedule, do so
                if(reschedule) {
                    scheduleFlush();
                }
            }
        });
        webService.execute();
    }

}

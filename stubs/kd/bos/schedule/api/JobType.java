// Stand-in for the platform host's kinds of scheduler job.
package kd.bos.schedule.api;

public enum JobType {
    REALTIME, BIZ, SYSTEM
}

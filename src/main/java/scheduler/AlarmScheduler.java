package scheduler;

public interface AlarmScheduler {
}

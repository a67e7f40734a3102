package service;

public interface AlarmScheduler {
}

/*
 * Status callback: taskStarted before a task runs, taskCompleted with its result string.
 */
package ch.renvilia.readerplusmanager.tasks;

public interface SimpleStringTaskCallback {
	void taskStarted(String taskName);
	void taskCompleted(String taskName, String resultStatus);
}

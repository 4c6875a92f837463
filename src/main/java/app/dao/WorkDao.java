/*
 * Declares the data-access operations on stored work specs: inserting and deleting them, reading
 * them by id, name, tag, state or time, and updating their state, output, schedule and start
 * times. Many reads return raw Lists, so callers must cast the elements.
 */
package app.dao;

import androidx.work.Data;

import java.util.List;

import app.work.WorkSpecRow;

public interface WorkDao {

    void insertWork(WorkSpec workSpec);

    int updateWorkSpec(WorkSpecRow row, String... ids);

    void deleteWorkSpec(String id);

    WorkSpec getWorkInfoById(String id);

    WorkSpecRow getWorkSpec(String id);

    List getAllWorkIds();

    List getWorkSpecsByState(int state);

    void setOutput(String id, Data output);

    boolean hasPeriodicWorkSpec();

    List getWorkSpecsByStates(int state);

    List getAllWorkSpecs();

    int isWorkFinished(String id);

    int resetWorkState(String id);

    int countAllWork();

    int updateScheduleTime(String id, long time);

    List getWorkSpecsByName(String name);

    List getWorkSpecIdsByTag(String tag);

    List getWorkSpecsSince(long time);

    List getWorkSpecIdsByName(String name);

    void updateStartTime(String id, long time);
}

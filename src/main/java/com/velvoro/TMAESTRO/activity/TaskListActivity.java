/*
 * Shows the task list held in MainActivity.tasksList through a TaskAdapter. Tapping a row opens
 * MeetingActivity with that task's section, subsection, pole number, contact coordinates and id as
 * extras. A menu item runs GetTasks in the background and tells the adapter to redraw when it
 * finishes. onResume redraws too, so changes made to the shared list while another screen was open
 * show up on return.
 */
package com.velvoro.TMAESTRO.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.velvoro.TMAESTRO.R;
import com.velvoro.TMAESTRO.adapter.TaskAdapter;
import com.velvoro.TMAESTRO.data.SchTask;
import com.velvoro.TMAESTRO.service.GetTasks;
import com.velvoro.TMAESTRO.util.Common;

public class TaskListActivity extends AppCompatActivity  {

    /**
     * Created in onCreate; onResume and the sync callback both call it, so both rely on onCreate
     * having run first.
     */
    public TaskAdapter taskAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_task_list);

        ListView listview = findViewById(R.id.taskDesc);
        listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {

                // pos is used only for the toast; the task itself is looked up by position.
                final int pos = parent.getPositionForView(view);
                int duration = Toast.LENGTH_SHORT;

                Toast toast = Toast.makeText(getApplicationContext(), ""+pos, duration);
                toast.show();

                // Indexing the shared list directly assumes the adapter shows it in the same
                // order, with no header rows.
                SchTask myTask = MainActivity.tasksList.get(position);

                Intent taskIntent = new Intent(TaskListActivity.this, MeetingActivity.class);
                taskIntent.putExtra("railsection", myTask.getRailsection());
                taskIntent.putExtra("railsubsection", myTask.getRailsubsection());
                taskIntent.putExtra("railpolenr", myTask.getRailpolenr());
                taskIntent.putExtra("contactlat", myTask.getContactlat());
                taskIntent.putExtra("contactlong", myTask.getContactlong());
                taskIntent.putExtra("taskid", myTask.getTaskid());
                TaskListActivity.this.startActivity(taskIntent);
            }

            });
        // An empty list only triggers a hint; the adapter is still attached, so a later sync can
        // fill the view.
        if (MainActivity.tasksList.isEmpty())
        {
            String Text = "Empty Tasklist. Please contact Administrator";
            Toast toast = Toast.makeText(this, Text, Toast.LENGTH_LONG);
            toast.show();
        }
        taskAdapter = new TaskAdapter(this, R.layout.task_row, MainActivity.tasksList);
        listview.setAdapter(taskAdapter);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        try
        {
            MenuInflater inflater = getMenuInflater();
            inflater.inflate(R.menu.tasksync, menu);
        }
        catch(Exception e)
        {
            Common.writeLogToFile(Log.WARN, "TaskListActivity", "TaskListActivity:onCreateMenuOptions" + e.getMessage());
            e.printStackTrace();
        }
        return true;
    }

    public void onResume() {
        // Runs after onCreate in the lifecycle, so the adapter is already set here.
        taskAdapter.notifyDataSetChanged();
        super.onResume();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        try
        {
            // Handle item selection
            switch (item.getItemId()) {
                case R.id.sync_tasklist:
                    // The list is refreshed once the sync has put the new tasks in place.
                    GetTasks syncTask = new GetTasks() {
                        @Override
                        protected void onPostExecute(String result) {
                            super.onPostExecute(result);
                            taskAdapter.notifyDataSetChanged();
                        }
                    };
                    // From Honeycomb on, plain execute runs tasks one at a time; the thread pool
                    // lets this sync run alongside other AsyncTasks.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
                        syncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    }else{
                        syncTask.execute();
                    }
                    return true;

                default:
                    return super.onOptionsItemSelected(item);
            }
        }
        catch(Exception e)
        {
            Common.writeLogToFile(Log.WARN, "TaskListActivity", "TaskListActivity:onOptionsItemSelected" + e.getMessage());
            e.printStackTrace();
        }
        // Reached only when the handling above threw an exception.
        return super.onOptionsItemSelected(item);
    }
}

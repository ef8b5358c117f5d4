/*
 * Runs three database jobs on AsyncTask background threads, each through the single DBConnect
 * instance, and reports back to a DBTaskDelegate on the main thread. The list task reads the
 * issues without supplements. The save task writes issues and their pages. The delete task removes
 * an issue's stored articles and downloaded files but keeps its row. Each constructor calls
 * DBConnect.initialize first, so the tasks work even if nothing else has opened the database.
 */
package de.obvenix.epaper.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import de.obvenix.epaper.Models.IssuesModel;

import java.io.File;
import java.util.LinkedList;

/**
 * Datenbank-Aufgaben der Ausgabenübersicht im Hintergrund; das Ergebnis kommt auf dem Main-Thread
 * an den Delegate.
 */
public class DBAsyncTasks {

    /**
     * Each task calls only its own method here, and only if the delegate is not null.
     */
    public interface DBTaskDelegate {
        void didGetFromDB(LinkedList<IssuesModel> result);

        void didSaveToDB();

        void didDeleteFromDB();
    }

    /**
     * Liest die Ausgaben ohne Beilagen, die neueste zuerst.
     */
    public static class DBGettask extends AsyncTask<String, Void, LinkedList<IssuesModel>> {
        private DBConnect mDB;
        private DBTaskDelegate mDelegate;

        public DBGettask(Context context, DBTaskDelegate delegate) {
            // Runs on the caller's thread when the task is built, so DBConnect.getInstance() below
            // never returns null.
            DBConnect.initialize(context);
            mDB = DBConnect.getInstance();
            mDelegate = delegate;
        }

        @Override
        protected LinkedList<IssuesModel> doInBackground(String... strings) {
            // false leaves out supplements. The pages of every returned issue are already filled
            // in.
            return mDB.GetIssuesWithPages(false);
        }

        @Override
        protected void onPostExecute(LinkedList<IssuesModel> result) {
            if (mDelegate != null) {
                mDelegate.didGetFromDB(result);
            }
        }
    }

    /**
     * Saves the given issues and their pages. Existing rows with the same id are replaced.
     */
    public static class DBSavetask extends AsyncTask<String, Void, Void> {
        private DBConnect mDB;
        private DBTaskDelegate mDelegate;
        private LinkedList<IssuesModel> mIssues;

        public DBSavetask(Context context, DBTaskDelegate delegate, LinkedList<IssuesModel> issues) {
            DBConnect.initialize(context);
            mDB = DBConnect.getInstance();
            mDelegate = delegate;
            mIssues = issues;
        }

        @Override
        protected Void doInBackground(String... strings) {
            mDB.saveIssues(mIssues);
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            if (mDelegate != null) {
                mDelegate.didSaveToDB();
            }
        }
    }

    /**
     * Löscht die geladenen Dateien einer Ausgabe (PDFs, Bilder, zuletzt gelesene Seite); die Ausgabe
     * selbst bleibt in der Übersicht.
     */
    public static class DBDeletetask extends AsyncTask<String, Void, Void> {
        private DBConnect mDB;
        private DBTaskDelegate mDelegate;
        private IssuesModel mIssue;
        private SharedPreferences mPref;

        public DBDeletetask(DBTaskDelegate delegate, IssuesModel issue, SharedPreferences pref) {
            // Uses the application object rather than a caller context, so this task can be built
            // without one.
            DBConnect.initialize(AppController.getInstance());
            mDB = DBConnect.getInstance();
            mDelegate = delegate;
            mIssue = issue;
            mPref = pref;
        }

        @Override
        protected Void doInBackground(String... strings) {
            // false removes only the issue's rows in elements. Its issues and pages rows stay, so
            // it is still listed.
            mDB.deleteByIssueID(mIssue.id, false);
            // Builds paths such as filesDir + "/pdf/" + 42 + "/". Only files directly inside each
            // folder are deleted, and the folders themselves remain.
            for (String folder : new String[]{"/pdf/", "/bilder/"}) {
                File[] files = new File(AppController.getInstance().getFilesDir() + folder + mIssue.id + "/").listFiles();
                // listFiles returns null when the folder does not exist, for example when nothing
                // was downloaded yet.
                if (files != null) {
                    for (File file : files) {
                        file.delete();
                    }
                }
            }
            // For issue 42 this removes the key "lastsite_42".
            mPref.edit().remove("lastsite_" + mIssue.id).apply();
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            if (mDelegate != null) {
                mDelegate.didDeleteFromDB();
            }
        }
    }
}

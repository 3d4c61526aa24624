/*
 * Shows the recently played tracks in a list. Each time the fragment resumes, it fetches the
 * history endpoint on a new thread and turns each track into a Song. It then hands the batch to
 * the UI thread, which replaces the contents of the one list the adapter was built on.
 */
package com.melnetor.m7840600a4;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SongHistoryContentFragment extends Fragment {
    /**
     * The adapter keeps this same list, so it is changed in place and never reassigned.
     */
    ArrayList<Song> songs = new ArrayList<Song>();

    SongHistoryListAdapter songHistoryListAdapter;

    /**
     * Kept from onAttach for the runOnUiThread call in getHistory; it is set only when the context
     * is an Activity.
     */
    Activity activity;

    View v;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof Activity){
            this.activity = (Activity) context;
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        v = inflater.inflate(R.layout.song_history, container, false);
        initListView();
        return v;
    }

    @Override
    public void onResume() {
        Log.d("RESUMING","RESUMING");
        // Fetches again on every resume, so returning to the screen refreshes the list.
        getHistory();
        super.onResume();
    }

    /**
     * Needs v from onCreateView, so it runs after inflation.
     */
    private void initListView(){
        songHistoryListAdapter = new SongHistoryListAdapter(v.getContext(),songs);
        ListView lv = v.findViewById(R.id.lvMain);
        lv.setAdapter(songHistoryListAdapter);
    }

    private void getHistory(){
        new Thread() {
            public void run() {
                String title, artist;

                JSONObject result = APIManager.getDataFromServer("History");

                ConfigSingleton configSingleton = ConfigSingleton.getInstance();

                // A null result leaves the list unchanged.
                if(result != null){
                    try {
                        JSONArray jsonArray = result.getJSONArray("tracks");
                        // The rows are built apart and swapped in on the UI thread, which the
                        // list reads songs on.
                        final ArrayList<Song> fetched = new ArrayList<Song>();
                        for (int i = 0; i < jsonArray.length(); i++) {

                            JSONObject obj = jsonArray.getJSONObject(i);

                            // Uses the same split as the notification: "Artist - Song" gives the
                            // title "Song" and the artist "Artist", and with no " - " the whole
                            // string is the title.
                            if (!obj.getString("title").contains(" - ")) {
                                title = obj.getString("title");
                                artist = "";
                            } else {
                                String str[] = obj.getString("title").split(" - ");

                                if (str.length == 0) {
                                    title = "";
                                    artist = "";
                                } else if (str.length == 1) {
                                    title = str[0];
                                    artist = "";
                                } else {
                                    title = str[1];
                                    artist = str[0];
                                }
                            }

                            // The artwork URL is read only when live; otherwise the row has no
                            // image URL. The big image and the time stay empty in both cases.
                            if (configSingleton.getLive()) {
                                fetched.add(new Song(title, artist, obj.getString("artwork_url"), "", ""));
                            } else {
                                fetched.add(new Song(title, artist, "", "", ""));
                            }

                        }
                        // notifyDataSetChanged must run on the UI thread. A JSONException partway
                        // through leaves the list as it was.
                        activity.runOnUiThread(new Runnable() {
                            public void run() {
                                songs.clear();
                                songs.addAll(fetched);
                                songHistoryListAdapter.notifyDataSetChanged();
                            }
                        });
                    } catch (final JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }.start();
    }
}

/*
 * Reads the category from the intent extra "cat" and asks the backend for that category through
 * ApiClient and ApiInterface.getVideoList. Retrofit answers on the main thread, and the activity
 * then turns the untyped body into JvVideoModel objects, stores them in the static video_array and
 * shows their names in the ListView. Rows and array elements share one order, so a tapped position
 * is passed on to JvVideoPlayActivity together with the category. A failed call or an empty body
 * shows a toast and leaves the list without an adapter.
 */
package com.sybetro.videostatus;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.sybetro.videostatus.Rest.ApiClient;
import com.sybetro.videostatus.Rest.ApiInterface;

import java.util.ArrayList;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * The launcher: lists the videos of the category in the extra "cat" from the backend. A tap plays
 * the chosen one.
 */
public class JvVideoListActivity extends AppCompatActivity {
    /**
     * Static, so it outlives this activity and can be read elsewhere by row index. It is replaced
     * as a whole on each successful load and stays empty until the first one.
     */
    public static ArrayList<JvVideoModel> video_array = new ArrayList<>();
    String cat;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_list);
        // Null when the extra is missing; it is still sent to the backend and passed to the player
        // as it stands.
        cat = getIntent().getStringExtra("cat");
        final ListView listView = findViewById(R.id.lv_video);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(JvVideoListActivity.this, JvVideoPlayActivity.class);
                // The position is also the index into video_array, because names were added in the
                // array's order: row 1 is video_array.get(1).
                intent.putExtra("position", position);
                intent.putExtra("cat", cat);
                startActivity(intent);
            }
        });

        ApiClient.getClient(this).create(ApiInterface.class).getVideoList(cat).enqueue(new Callback<Object>() {
            @Override
            public void onResponse(Call<Object> call, Response<Object> response) {
                // Retrofit leaves the body null when the response has an error status, so that
                // case goes down the same toast path as a network failure, with a null Throwable
                // that onFailure does not read.
                if (response.body() == null) {
                    onFailure(call, null);
                    return;
                }
                // The answer is a JSON array of objects with name and song_url.
                Gson gson = new Gson();
                // The converter was asked for Object, so Gson gives generic maps and lists.
                // Writing them back to JSON and reading that again with the TypeToken produces
                // typed JvVideoModel objects.
                video_array = gson.fromJson(gson.toJson(response.body()), new TypeToken<ArrayList<JvVideoModel>>() {
                }.getType());
                ArrayList<String> names = new ArrayList<>();
                for (JvVideoModel video : video_array) {
                    names.add(video.getName());
                }
                // This touches the view directly, which is allowed because ApiClient delivers
                // callbacks on the main looper.
                listView.setAdapter(new ArrayAdapter<>(JvVideoListActivity.this, android.R.layout.simple_list_item_1, names));
            }

            @Override
            public void onFailure(Call<Object> call, Throwable t) {
                Toast.makeText(JvVideoListActivity.this, "Could not load the videos.", Toast.LENGTH_LONG).show();
            }
        });
    }
}

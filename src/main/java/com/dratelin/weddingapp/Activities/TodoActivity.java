package com.dratelin.weddingapp.Activities;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.dratelin.weddingapp.Objects.Adapters.SwipeListViewAdapter;
import com.dratelin.weddingapp.Objects.Model.ToDo;
import com.dratelin.weddingapp.Objects.UI.CustomEditText;
import com.dratelin.weddingapp.R;

import java.util.ArrayList;

public class TodoActivity extends BaseActivity {
    private static final String TAG = "TodoActivity";
    private RecyclerView recyclerView;
    private TextView textView;
    private ImageButton todoButton;

    private FirebaseUser user;
    private DatabaseReference todoRef;

    private ArrayList<ToDo> todoList = new ArrayList<ToDo>();
    private String id;
    private SwipeListViewAdapter adapter;
    private ValueEventListener todoListener;
    public static CustomEditText newTodo;
    public static SurfaceView underKeyboard;
    /**
     * True means the next back press leaves the screen.
     */
    private boolean keyboardBack = true;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_todo);

        textView = (TextView) findViewById(R.id.toolbar_text);
        newTodo = (CustomEditText) findViewById(R.id.edt_newTodo);
        underKeyboard = (SurfaceView) findViewById(R.id.underKeyboard);

        textView.setText(R.string.todo_text);
        newTodo.requestFocus();


        recyclerView = (RecyclerView) findViewById(R.id.recycle_todo);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));

        user = FirebaseAuth.getInstance().getCurrentUser();
        id = user.getUid();
        todoRef = FirebaseDatabase.getInstance().getReference("TODO");
        // Hidden at start, shown when the field is touched, and hidden again by any editor action
        // that does not add an item.
        underKeyboard.setVisibility(View.GONE);

        newTodo.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    Log.d(TAG, "onTouch:" );
                    keyboardBack = false;
                    underKeyboard.setVisibility(View.VISIBLE);
                    Log.d(TAG, "UNDERKEYBOARD IS VISIBLE");
                }
                // Returning false lets the field still handle the touch itself, for focus, cursor
                // and keyboard.
                return false;
            }
        });

        newTodo.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                // A hardware Enter comes here on key-down and again on key-up; the key-down adds.
                if (keyEvent != null && keyEvent.getAction() == KeyEvent.ACTION_UP) {
                    return true;
                }
                // && binds tighter than ||, so this reads as (an event that is Enter) or a Done
                // action. A soft-keyboard Done with a null event passes through the second part.
                if (keyEvent != null&& (keyEvent.getKeyCode() == KeyEvent.KEYCODE_ENTER) || actionId== EditorInfo.IME_ACTION_DONE) {
                    if (!newTodo.getText().toString().isEmpty()){
                    String todoId = todoRef.push().getKey();
                    String todoText = newTodo.getText().toString();
                    ToDo todo = new ToDo(todoId, todoText, false);
                    todoRef.child(id).child(todoId).setValue(todo);
                    newTodo.setText("");
                    // Consuming the action keeps the keyboard and underKeyboard showing, so more
                    // items can be entered. Empty text falls through to the hide-and-return-false
                    // path after the toast.
                    return true;
                    } else {
                        Toast.makeText(TodoActivity.this, R.string.no_todo, Toast.LENGTH_SHORT).show();
                    }
                }
                underKeyboard.setVisibility(View.GONE);
                return false;
            }
        });




        // Removed in onDestroy.
        todoListener = todoRef.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                todoList.clear();
                for (DataSnapshot temp : dataSnapshot.child(id).getChildren()) {
                    ToDo todo = temp.getValue(ToDo.class);
                    todoList.add(todo);
                }
                // A new adapter is built on every change instead of updating the existing one.
                adapter = new SwipeListViewAdapter(todoList);
                recyclerView.setAdapter(adapter);
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });


        todoButton = (ImageButton) findViewById(R.id.btn_todo);
        todoButton.setClickable(false);
        todoButton.setImageResource(R.mipmap.ic_todo_dark);

    }

    @Override
    protected void onDestroy() {
        // Because removal happens only here, the listener stays active while the activity is in
        // the background.
        todoRef.removeEventListener(todoListener);
        super.onDestroy();
    }

    // A back press while the keyboard is open only resets the flag instead of leaving
    @Override
    public void onBackPressed() {
        // Only a touch on the field clears the flag, so the focus requested in onCreate does not
        // arm it.
        if (!keyboardBack){
            keyboardBack = true;
        } else {
            exitOnBackPressed();
        }
    }

}

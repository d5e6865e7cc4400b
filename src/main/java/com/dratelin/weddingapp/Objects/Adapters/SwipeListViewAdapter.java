package com.dratelin.weddingapp.Objects.Adapters;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.chauthai.swipereveallayout.SwipeRevealLayout;
import com.chauthai.swipereveallayout.ViewBinderHelper;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.dratelin.weddingapp.Activities.TodoActivity;
import com.dratelin.weddingapp.Objects.Model.ToDo;
import com.dratelin.weddingapp.Objects.UI.MultiClickPreventer;
import com.dratelin.weddingapp.R;

import java.util.List;

public class SwipeListViewAdapter extends RecyclerView.Adapter<SwipeListViewAdapter.ViewHolder> {

    private List<ToDo> todoList;
    /**
     * Tracks each item's open or closed swipe state by item id, so a recycled row does not show
     * another item's open state.
     */
    private final ViewBinderHelper viewBinderHelper = new ViewBinderHelper();
    private DatabaseReference todoRef;
    private FirebaseUser user;
    private String id;


    public SwipeListViewAdapter(List<ToDo> list){
        todoList = list;
        // At most one row may be swiped open at a time, so opening one row closes the one opened
        // before.
        viewBinderHelper.setOpenOnlyOne(true);
    }

    @Override
    public SwipeListViewAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View rowView = LayoutInflater.from(parent.getContext()).inflate(R.layout.include_todo_recycle, parent, false);
        // getUid is called on the current user directly, so a signed-in Firebase user is required
        // before any row can be shown.
        user = FirebaseAuth.getInstance().getCurrentUser();
        id = user.getUid();
        todoRef = FirebaseDatabase.getInstance().getReference("TODO");
        ViewHolder viewHolder = new ViewHolder(rowView);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(SwipeListViewAdapter.ViewHolder holder, int position) {
        ToDo toDo = todoList.get(position);
        // Binding by the item's id rather than by position keeps each item's swipe state attached
        // to it when rows are recycled or reordered.
        viewBinderHelper.bind(holder.revealLayout, toDo.getId());
        holder.tvTodoText.setText(toDo.getTodoText());
        if (toDo.isDone()){
            holder.checkImage.setImageResource(R.mipmap.ic_greencheck);
        } else {
            holder.checkImage.setImageResource(R.mipmap.ic_whitecheck);
        }
    }

    @Override
    public int getItemCount() {
        return todoList != null ? todoList.size() : 0;
    }

    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private ImageView checkImage;
        private TextView tvTodoText;
        private SwipeRevealLayout revealLayout;
        private ImageView deleteCurrent;


        public ViewHolder(View itemView) {
            super(itemView);

            checkImage = itemView.findViewById(R.id.image_todo_recycle);
            tvTodoText = itemView.findViewById(R.id.text_todo_recycler);
            revealLayout = itemView.findViewById(R.id.swipe_layout);
            deleteCurrent = itemView.findViewById(R.id.image_delete);
            checkImage.setOnClickListener(this);
            deleteCurrent.setOnClickListener(this);
        }


        @Override
        public void onClick(View v) {
            MultiClickPreventer.preventMultiClick(v);
            ToDo selectedToDo = todoList.get(getAdapterPosition());
            TodoActivity.newTodo.clearFocus();
            if (v == checkImage){
                if (selectedToDo.isDone()){
                    checkImage.setImageResource(R.mipmap.ic_whitecheck);
                    selectedToDo.setDone(false);
                    // The icon changes at once, and the full item with its new done flag is
                    // written back to the node it is stored under.
                    todoRef.child(id).child(selectedToDo.getId()).setValue(selectedToDo);
                } else {
                    checkImage.setImageResource(R.mipmap.ic_greencheck);
                    selectedToDo.setDone(true);
                    todoRef.child(id).child(selectedToDo.getId()).setValue(selectedToDo);
                }
            } else if (v == deleteCurrent){
                todoRef.child(id).child(selectedToDo.getId()).removeValue();
            }

        }
    }
}

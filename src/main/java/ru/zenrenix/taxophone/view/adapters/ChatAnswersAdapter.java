/*
 * Shows a list of reply strings, one Button per row inflated from list_item_chat_answer, and has
 * the base class wire each button's click with its position.
 */
package ru.zenrenix.taxophone.view.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.view.adapters.click.ClickableAdapter;

public class ChatAnswersAdapter extends ClickableAdapter<ChatAnswersAdapter.AnswerViewHolder> {
    private List<String> answers;

    @Override
    public void onBindViewHolder(AnswerViewHolder holder, int position) {
        holder.bind(answers.get(position), position);
    }

    @Override
    public AnswerViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.list_item_chat_answer, parent, false);

        return new AnswerViewHolder(view);
    }

    /**
     * Keeps the given list itself; a null list gives zero rows.
     */
    public void setAnswers(List<String> answers) {
        this.answers = answers;
    }

    @Override
    public int getItemCount() {
        return answers != null ? answers.size() : 0;
    }

    public class AnswerViewHolder extends RecyclerView.ViewHolder {
        private Button button;

        public AnswerViewHolder(View itemView) {
            super(itemView);

            // The layout's root view must be a Button, since the item view is cast directly.
            button = (Button) itemView;
        }

        public void bind(String text, int position) {
            button.setText(text);
            bindClickListener(button, position);
        }
    }
}

/*
 * Builds the article screen from the static UpdateRss.currentArticle, read once when the view is
 * created. A tap on the text leads to BrowserActivity, and the home key leads through back(),
 * which finishes the host activity.
 */
package com.raldebex.paris.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.raldebex.paris.R;
import com.raldebex.paris.activity.BrowserActivity;
import com.raldebex.paris.fragment.content.MyContentFragment;
import com.raldebex.paris.models.RssItem;
import com.raldebex.paris.service.UpdateRss;

/**
 * Shows the news article UpdateRss.currentArticle: title, "site - date" and the description as
 * text; a tap opens its link in BrowserActivity.
 */
public class FragmentArticle extends MyContentFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_article, container, false);
        // The click listener below starts its intent from this context, and MyContentFragment
        // leaves setting it to each subclass.
        context = getActivity();
        setHasOptionsMenu(true);

        // UpdateRss.currentArticle must be set before this view is built; it is final so the
        // anonymous listener can capture it.
        final RssItem article = UpdateRss.currentArticle;
        ((TextView) view.findViewById(R.id.article_title)).setText(article.getTitle());
        ((TextView) view.findViewById(R.id.article_site_date)).setText(article.getSite() + " - " + article.getDisplayDate());
        ((TextView) view.findViewById(R.id.article_description)).setText(article.getDescription());

        // The scroll view handles touches without clicks: the tap goes to its content
        ((ViewGroup) view).getChildAt(0).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An article without a link ignores the tap.
                if (article.getLink() == null) return;
                Intent intent = new Intent(context, BrowserActivity.class);
                intent.putExtra("link", article.getLink());
                startActivity(intent);
            }
        });
        return view;
    }

    @Override
    public void back() {
        getActivity().finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the home item is handled here; any other item goes to the default handling.
        if (item.getItemId() != android.R.id.home) return super.onOptionsItemSelected(item);
        back();
        return true;
    }
}

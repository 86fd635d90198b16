/*
 * Shows a fixed menu of collection entries and opens a detail screen for whichever entry is
 * tapped. Each entry's listener builds an Intent, stores it in mIntent, and passes an integer
 * "mType" extra. Four entries go to CollectionInfo and three go to CollectionQuestionInfo. Every
 * launch plays the same slide-in-from-right transition, and the back area closes the screen. No
 * data is loaded here, so the entries and their numbers are the whole contract with the two target
 * screens.
 */
package com.taltatec.book.common;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.taltatec.book.R;

/**
 * 收藏夹
 */
public class Collection extends Activity {

    /**
     * Holds only the most recent launch request, because every click replaces it with a brand-new
     * Intent.
     */
    private Intent mIntent;
    /**
     * The toast mToash last showed, kept so the next call can cancel it.
     */
    private Toast toast;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.collection);
        // Listeners are attached after setContentView because findViewById only searches the
        // layout that is already inflated.
        initFun(getIntent().getExtras());
    }

    /**
     * Cancels any toast still on screen before showing the new one, so repeated calls replace the
     * message instead of queueing. msg is turned into text with toString, so a null msg throws.
     */
    private void mToash(Object msg) {
        if (toast != null) {
            toast.cancel();
            toast = null;
        }
        toast = Toast.makeText(Collection.this, msg.toString(),
                Toast.LENGTH_LONG);
        toast.show();
    }

    private void initFun(Bundle mBundle) {
        // The title-bar back area finishes this activity, which returns to the screen that started
        // it.
        LinearLayout mLeftbtn = (LinearLayout) findViewById(R.id.mTitle_back);
        mLeftbtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // tag1 to tag4 each open CollectionInfo with an mType equal to their own digit: tag1 sends
        // 1, tag2 sends 2, and so on up to 4.
        findViewById(R.id.tag1).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        mIntent = new Intent();
                        mIntent.setClass(Collection.this, CollectionInfo.class);
                        mIntent.putExtra("mType", 1);
                        startActivity(mIntent);
                        // This must come right after startActivity to apply: the new screen slides
                        // in from the right while this one slides out to the left.
                        overridePendingTransition(R.anim.in_from_right,
                                R.anim.out_to_left);
                    }
                });
        findViewById(R.id.tag2).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        mIntent = new Intent();
                        mIntent.setClass(Collection.this, CollectionInfo.class);
                        mIntent.putExtra("mType", 2);
                        startActivity(mIntent);
                        overridePendingTransition(R.anim.in_from_right,
                                R.anim.out_to_left);

                    }
                });
        findViewById(R.id.tag3).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        mIntent = new Intent();
                        mIntent.setClass(Collection.this, CollectionInfo.class);
                        mIntent.putExtra("mType", 3);
                        startActivity(mIntent);
                        overridePendingTransition(R.anim.in_from_right,
                                R.anim.out_to_left);

                    }
                });
        findViewById(R.id.tag4).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        mIntent = new Intent();
                        mIntent.setClass(Collection.this, CollectionInfo.class);
                        mIntent.putExtra("mType", 4);
                        startActivity(mIntent);
                        overridePendingTransition(R.anim.in_from_right,
                                R.anim.out_to_left);

                    }
                });
        // tag10, tag11 and tag15 open CollectionQuestionInfo with mType 1, 3 and 2 in that order,
        // so the numbers do not follow the tag order and each pairing must be kept as written.
        findViewById(R.id.tag10).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        mIntent = new Intent();
                        mIntent.setClass(Collection.this,
                                CollectionQuestionInfo.class);
                        mIntent.putExtra("mType", 1);
                        startActivity(mIntent);
                        overridePendingTransition(R.anim.in_from_right,
                                R.anim.out_to_left);

                    }
                });
        // Sends 3, not 2.
        findViewById(R.id.tag11).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        mIntent = new Intent();
                        mIntent.setClass(Collection.this,
                                CollectionQuestionInfo.class);
                        mIntent.putExtra("mType", 3);
                        startActivity(mIntent);
                        overridePendingTransition(R.anim.in_from_right,
                                R.anim.out_to_left);

                    }
                });
        // Sends 2, even though it is the last of the three.
        findViewById(R.id.tag15).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mIntent = new Intent();
                        mIntent.setClass(Collection.this,
                                CollectionQuestionInfo.class);
                        mIntent.putExtra("mType", 2);
                        startActivity(mIntent);
                        overridePendingTransition(R.anim.in_from_right,
                                R.anim.out_to_left);

                    }
                });
    }
}

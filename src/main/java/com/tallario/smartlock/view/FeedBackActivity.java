package com.tallario.smartlock.view;

/**
 * The feedback form: the "webUrl" page shown like any web page, its header taken from the page
 * title. The TYPE_ constants tell WebActivity which kind of page the "type" extra opened.
 */
public class FeedBackActivity extends WebActivity {
    public static final int TYPE_FEEDBACK_OTHER = 0;
    public static final int TYPE_FEEDBACK_LIST = 1;
    public static final int TYPE_FEEDBACK = 2;
}

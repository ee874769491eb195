/*
 * Holds one question and its answer; getQuestion returns q and getAnswer returns a, both
 * read-only.
 */
package com.bralevan.app.android.selfbalancingcar.appbase.net.data;

/**
 * A question and its answer.
 */
public class Faq {
    private String q;
    private String a;

    public String getQuestion() {
        return q;
    }

    public String getAnswer() {
        return a;
    }
}

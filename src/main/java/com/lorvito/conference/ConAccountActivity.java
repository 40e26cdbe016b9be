package com.lorvito.conference;

/**
 * The friend and attendee pages: url and title extras, shown as ConDescActivity shows them.
 */
public class ConAccountActivity extends ConDescActivity {
}

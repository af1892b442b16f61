// Stand-in for the feedback library's screen: a text box whose message is sent to the analytics
// log, since no feedback server is reachable.
package co.mellevel.lib.fb.activity;

import android.app.Activity;
import android.os.Bundle;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import co.mellevel.lib.stat.Analytics;

public class ACFeedbackActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        EditText input = new EditText(this);
        input.setHint("Tell us what went wrong");
        input.setMinLines(4);
        Button send = new Button(this);
        send.setText("Send");
        send.setOnClickListener(v -> {
            Analytics.logEvent(this, "feedback", "message", input.getText().toString());
            Toast.makeText(this, "Thanks for your feedback", Toast.LENGTH_SHORT).show();
            finish();
        });
        layout.addView(input);
        layout.addView(send);
        setContentView(layout);
    }
}

/*
 * Shows a feedback screen that fills in a device report and lets the user send it by email.
 * onCreate gathers app, OS, device and display details into one text block and shows it in
 * messageText. The send button opens an email chooser whose body is that block plus a prompt line.
 * setLangs swaps the title and button label for language-page text.
 */
package com.lanteren.datingpro;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.lanteren.application.BaseActivity;
import com.lanteren.application.models.LanguagePages;

/**
 * The feedback page
 */
public class FeedbackActivity extends BaseActivity {

    /**
     * The subject of the feedback email message
     */
    private String messageSubject = "Dating Pro Native 2017 app feedback";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        TextView messageText = (TextView) this.findViewById(R.id.messageText);

        DisplayMetrics dm = new DisplayMetrics();
        // Fills dm with the default display's density and pixel size, which the report uses below.
        this.getWindowManager().getDefaultDisplay().getMetrics(dm);

        // Both version strings stay null if the package lookup fails, and string concatenation
        // then prints them as "null" in the report.
        String appVersion = null;
        String codeVersion = null;
        String sdkVersion = Build.VERSION.SDK;
        String androidVersion = Build.VERSION.RELEASE;
        String deviceName = Build.DEVICE;
        String modelName = Build.MODEL;
        int densityDpi = dm.densityDpi;
        int width = dm.widthPixels;
        int height = dm.heightPixels;
        String hardwareName = Build.HARDWARE;
        int cores = Runtime.getRuntime().availableProcessors();
        String productName = Build.PRODUCT;
        String displayName = Build.DISPLAY;
        String manufacturerName = Build.MANUFACTURER;
        String user = Build.USER;

        try {
            appVersion = this.getPackageManager().getPackageInfo(this.getPackageName(), 0).versionName;
            codeVersion = String.valueOf(this.getPackageManager().getPackageInfo(this.getPackageName(), 0).versionCode);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // Final so the click listener below can reuse it; width and height are joined with "*", so
        // a 1080 by 1920 pixel screen reads "1080*1920".
        final String deviceReport =
                "--------------------- \n" +
                "App Version: " + appVersion + "\n" +
                "Code Version: " + codeVersion + "\n" +
                "SDK Version: " + sdkVersion + "\n" +
                "Android version: " + androidVersion + "\n" +
                "Device: " + deviceName + "\n" +
                "Model: " + modelName + "\n" +
                "Product: " + productName + "\n" +
                "Display: " + displayName + "\n" +
                "Density(dpi): " + densityDpi + "\n" +
                "Screen resolution: " + width + "*" + height + "\n" +
                "Hardware: " + hardwareName + "\n" +
                "Processor(cores): " + cores + "\n" +
                "Manufacturer: " + manufacturerName + "\n" +
                "User: " + user + "\n" +
                "--------------------- \n";

        // The on-screen copy is just the report, while the email body below adds a prompt line
        // after the same string.
        messageText.setText(deviceReport);

        Button email = (Button)this.findViewById(R.id.sendMsgBtn);

        /**
         * Attach an event handler to the email button click
         * The button transfers the screen to the native email app
         */
        email.setOnClickListener(new View.OnClickListener() {

            /**
             * The event handler for email button click
             */
            @Override
            public void onClick(View view) {
                // Addresses the message to the feedback_email resource, with the fixed subject
                // field and the report as body text.
                Intent emailIntent = new Intent(Intent.ACTION_SEND);
                emailIntent.setData(Uri.parse("mailto"));
                emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{FeedbackActivity.this.getString(R.string.feedback_email)});
                emailIntent.putExtra(Intent.EXTRA_SUBJECT, FeedbackActivity.this.messageSubject);
                emailIntent.putExtra(Intent.EXTRA_TEXT, deviceReport + "Type your message below.\n");
                // The message/rfc822 MIME type asks the chooser for apps that accept email
                // messages.
                emailIntent.setType("message/rfc822");

                // The chooser title comes from the language pages, falling back to the
                // action_send_email string resource.
                FeedbackActivity.this.startActivity(Intent.createChooser(emailIntent,
                        LanguagePages.getInstance().get("action_send_email", FeedbackActivity.this.getString(R.string.action_send_email))));

            }
        });
    }

    @Override
    protected LanguagePages setLangs() {
        LanguagePages langPage = super.setLangs();
        // Title and button label use language-page keys, with the bundled string resources as
        // fallback when a key is absent.
        this.getSupportActionBar().setTitle(langPage.get("text_feedback", this.getString(R.string.text_feedback)));
        ((Button) this.findViewById(R.id.sendMsgBtn)).setText(langPage.get("btn_send", this.getString(R.string.btn_send)));
        return langPage;
    }

    @Override
    public int getActivityLayout() {
        // onCreate looks up messageText and sendMsgBtn, so this layout must contain both ids.
        return R.layout.content_feedback;
    }

    @Override
    public boolean isBackNavigation() {
        // Always true for this screen.
        return true;
    }
}

/*
 * Builds a paged grid of challenge buttons from a JSON array and opens a detail dialog when one is
 * tapped. loadChallenges prebuilds one vertical LinearLayout per page, holding up to five entries
 * in horizontal rows of up to three. PageHelper's page-change callback swaps the shown group into
 * the content list. Accepting a dialog starts VehicleCreatorActivity with the chosen index.
 */
package com.pelmerio.hyperflight;

import android.content.Intent;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelmerio.bricks3dengine.core.FileUtils;
import com.pelmerio.bricks3dengine.core.ImageUtils;
import com.pelmerio.bricks3dengine.core.StringUtils;
import com.pelmerio.bricks3dengine.math.Mathf;
import com.pelmerio.bricks3dengine.widget.ContentDialog;
import com.pelmerio.hyperflight.app.PageHelper;
import com.pelmerio.hyperflight.challenge.Challenge;
import com.pelmerio.hyperflight.file.FileManager;

import java.io.File;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class PageChallengeSelect extends BasePage {

    public static final byte PAGE_INDEX = 2;

    private static final byte ITEMS_PER_PAGE = 5;

    private static final byte ITEMS_PER_ROW = 3;

    private LinearLayout[] viewGroups;

    private PageHelper pageHelper;

    public PageChallengeSelect(MainActivity activity) {
        super(activity);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container) {
        this.rootView = (ViewGroup) inflater.inflate(R.layout.page_challenge_select, container, false);
        setTitle(R.string.challenges);
        setButtonsEventListeners();
        this.pageHelper = new PageHelper(this.rootView, this.activity);
        // Registered before the groups exist; loadMissionsPage indexes viewGroups, which
        // loadChallenges fills.
        this.pageHelper.setOnPageChangeListener(this::loadMissionsPage);
        this.rootView.findViewById(R.id.BTChallengeCreator).setVisibility(View.VISIBLE);
        loadChallenges(inflater);
        return this.rootView;
    }

    private void loadMissionsPage() {
        LinearLayout container = this.rootView.findViewById(R.id.LLContentList);
        container.removeAllViews();
        // Replaces the content list with the prebuilt group for the current index, so page views
        // are reused rather than rebuilt.
        container.addView(this.viewGroups[this.pageHelper.getIndex()]);
    }

    private void loadChallenges(LayoutInflater inflater) {
        try {
            JSONArray challenges;

            // Picks the source by the MainActivity flag: the bundled raw resource, or
            // challenges.json in the app's root directory.
            if (MainActivity.USE_CHALLENGES_PRODUCTION_JSON_FILE) {
                String content = FileUtils.readString(this.activity, R.raw.challenges);
                challenges = new JSONArray(content);
            } else {
                File file = new File(FileManager.getRootDir(this.activity), "challenges.json");
                String content = FileUtils.readString(file);
                challenges = new JSONArray(content);
            }

            int challengeCount = challenges.length();
            // Float division then rounding up gives whole pages; for example 12 challenges give
            // ceil(2.4) = 3 pages holding 5, 5 and 2.
            int pageCount = Mathf.ceil(challengeCount / (float) ITEMS_PER_PAGE);
            this.viewGroups = new LinearLayout[pageCount];
            this.pageHelper.setLength(pageCount);
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            LinearLayout rowViewGroup = null;

            for (int i = 0; i < this.viewGroups.length; i++) {
                this.viewGroups[i] = new LinearLayout(this.activity);
                this.viewGroups[i].setOrientation(LinearLayout.VERTICAL);
                this.viewGroups[i].setLayoutParams(layoutParams);
                this.viewGroups[i].setGravity(Gravity.CENTER_HORIZONTAL);

                // Entries ln to ln2 - 1 belong to page i. l counts items in the current row and
                // starts at -1, so each page opens a fresh row; a full page has rows of 3 and 2.
                for (int ln = i * ITEMS_PER_PAGE, ln2 = Math.min(ln + ITEMS_PER_PAGE, challengeCount), l = -1; ln < ln2; ln++) {
                    if (l == -1 || l >= ITEMS_PER_ROW) {
                        rowViewGroup = new LinearLayout(this.activity);
                        rowViewGroup.setOrientation(LinearLayout.HORIZONTAL);
                        rowViewGroup.setLayoutParams(layoutParams);
                        this.viewGroups[i].addView(rowViewGroup);
                        l = 0;
                    }

                    JSONObject jsonObject = challenges.getJSONObject(ln);

                    // Inflated without a parent, so the layout params are set explicitly before it
                    // is added to the row.
                    View container = inflater.inflate(R.layout.challenge_select_container, null);
                    container.setLayoutParams(layoutParams);

                    ImageView imageView = container.findViewById(R.id.IVIcon);
                    // The icon resource is found by the name challenge_<category>.
                    imageView.setImageResource(ImageUtils.getImageResourceId(this.activity, "challenge_" + jsonObject.getString("category")));

                    TextView tvNumber = container.findViewById(R.id.TVNumber);
                    container.setClickable(true);
                    // Copied into a final local because the click lambda cannot capture the
                    // changing loop variable.
                    int finalLn = ln;
                    container.setOnClickListener(view -> showChallengeDetailDialog(finalLn, jsonObject));
                    tvNumber.setVisibility(View.VISIBLE);
                    // Shows the one-based index padded to two digits, so index 6 shows 07;
                    // Locale.ENGLISH keeps the digits ASCII.
                    tvNumber.setText(String.format(Locale.ENGLISH, "%02d", ln + 1));

                    rowViewGroup.addView(container);
                    l++;
                }
            }

            // Selects page 0 after every group is built.
            this.pageHelper.setIndex(0);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void showChallengeDetailDialog(int challengeIndex, JSONObject challengeJSON) {
        // The sound plays before the dialog is built, so it is heard even when a missing key stops
        // the build.
        this.activity.soundHandler.play("open_window");

        try {
            // Targets shows the size of elements and time limit shows the raw time_limit string;
            // the title comes from Challenge.getFormattedName for the index.
            ContentDialog contentDialog = new ContentDialog(this.activity, R.layout.challenge_detail_dialog);
            ((TextView) contentDialog.findViewById(R.id.TVTargets)).setText(String.valueOf(challengeJSON.getJSONArray("elements").length()));
            ((TextView) contentDialog.findViewById(R.id.TVTimeLimit)).setText(challengeJSON.getString("time_limit"));
            ((TextView) contentDialog.findViewById(R.id.TVTitle)).setText(Challenge.getFormattedName(this.activity, challengeIndex));
            int weatherImageId = ImageUtils.getImageResourceId(this.activity, "weather_" + challengeJSON.getString("weather"));
            ((ImageView) contentDialog.findViewById(R.id.IVWeather)).setImageResource(weatherImageId);

            String challengeCategory = challengeJSON.getString("category");
            // The category key picks both the description string and the icon by the name
            // challenge_<category>.
            String challengeCategoryText = StringUtils.getString(this.activity, "challenge_" + challengeCategory);
            int challengeCategoryImageId = ImageUtils.getImageResourceId(this.activity, "challenge_" + challengeCategory);
            ((ImageView) contentDialog.findViewById(R.id.IVIcon)).setImageResource(challengeCategoryImageId);
            ((TextView) contentDialog.findViewById(R.id.TVDescription)).setText(challengeCategoryText);
            // Accept closes the dialog first, then starts VehicleCreatorActivity with
            // challenge_index set to the tapped index.
            contentDialog.findViewById(R.id.BTAccept).setOnClickListener(v -> {
                contentDialog.dismiss();
                this.activity.soundHandler.play("menu_touch_button_1");
                Intent intent = new Intent(this.activity, VehicleCreatorActivity.class);
                intent.putExtra("challenge_index", challengeIndex);
                this.activity.startActivity(intent);
            });
            contentDialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}

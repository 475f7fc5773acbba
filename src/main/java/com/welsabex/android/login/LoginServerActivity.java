/*
 * Lets the user choose between the hosted server and an on-premise server before login. The two
 * choice layouts toggle connectToGrapeSelected, swap their checkmarks and slide the URL field, and
 * the field suggests up to 20 URLs saved earlier in Realm. On continue, goToNextPage validates the
 * entry only for the on-premise choice and saves it as a ServerUrl. It then gives the shared
 * WelsaBexAPI instance the base URL and on-premise flag, starts LoginConnectActivity and finishes
 * itself.
 */
package com.welsabex.android.login;

import android.animation.ObjectAnimator;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.util.Patterns;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import butterknife.ButterKnife;

import com.welsabex.android.R;
import com.welsabex.android.api.WelsaBexAPI;
import com.welsabex.android.base.BaseActivity;
import com.welsabex.android.utils.UIUtils;
import com.welsabex.android.utils.Utils;
import com.rengwuxian.materialedittext.MaterialAutoCompleteTextView;

import io.realm.Realm;
import io.realm.RealmResults;
import io.realm.Sort;

import java.util.ArrayList;
import java.util.List;

public class LoginServerActivity extends BaseActivity {

  private static final String TAG = "LoginServerActivity";

  /**
   * Package-private so LoginServerActivity_ViewBinding can assign them; they stay null until
   * ButterKnife.bind runs in onCreate.
   */
  MaterialAutoCompleteTextView vServerUrlEditText;
  ImageView vConnectToGrapeCheckmark;
  ImageView vConnectToOnPremiseCheckmark;

  /**
   * Starts true; only the two layout click methods change it, and goToNextPage reads it for
   * validation, the API flag and the ON_PREMISE extra.
   */
  private boolean connectToGrapeSelected = true;

  // LIFECYCLE

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_login_server);
    // Must follow setContentView, because binding looks the views up in the layout just inflated
    // and throws on a missing ID.
    ButterKnife.bind(this);
    // Builds the hint as the label followed by the for-example text and the default URL in
    // parentheses.
    vServerUrlEditText.setHint(getString(R.string.login_server_url) + " (" + getString(R.string.for_example) + " " + getString(R.string.default_base_url_without_https) + ")");
    setServerUrlAutocompleteAdapter();
    // Window.setStatusBarColor exists only from API level 21, so older devices keep their default
    // status bar.
    if (Build.VERSION.SDK_INT >= 21) {
      getWindow().setStatusBarColor(Color.TRANSPARENT);
    }
  }

  // Offers the 20 most recently added server urls as suggestions
  private void setServerUrlAutocompleteAdapter() {
    Realm realm = Realm.getDefaultInstance();
    // Sorted newest first by addedAt, so the cap below keeps the most recent entries.
    RealmResults<ServerUrl> servers = realm.where(ServerUrl.class).findAllSorted("addedAt", Sort.DESCENDING);
    List<String> serverUrls = new ArrayList<>();
    // Math.min caps the list: with 5 stored URLs all 5 are offered, with 30 only the first 20.
    for (int i = 0; i < Math.min(20, servers.size()); i++) {
      String serverUrl = servers.get(i).getName();
      serverUrls.add(serverUrl);
    }
    ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, serverUrls);
    vServerUrlEditText.setAdapter(adapter);
    // Suggestions appear after a single typed character.
    vServerUrlEditText.setThreshold(1);
    vServerUrlEditText.setOnEditorActionListener((v, actionId, event) -> {
      // Returning true consumes editor action 255; every other action returns false and keeps its
      // default handling.
      if (actionId == 255) {
        return true;
      }
      return false;
    });
  }

  // BUTTON CLICKS

  public void connectToGrapeLayoutClicked() {
    // Acts only on an actual change, so tapping the choice that is already selected does not
    // replay the slide animation.
    if (!connectToGrapeSelected) {
      connectToGrapeSelected = true;
      vConnectToGrapeCheckmark.setVisibility(View.VISIBLE);
      vConnectToOnPremiseCheckmark.setVisibility(View.INVISIBLE);
      hideWithAnimation(vServerUrlEditText);
      UIUtils.hideKeyboard(this);
    }
  }

  public void connectToOnPremiseLayoutClicked() {
    if (connectToGrapeSelected) {
      connectToGrapeSelected = false;
      vConnectToGrapeCheckmark.setVisibility(View.INVISIBLE);
      vConnectToOnPremiseCheckmark.setVisibility(View.VISIBLE);
      showWithAnimation(vServerUrlEditText);
    }
  }

  private void showWithAnimation(View view) {
    // Animates translationY from 0 to the two_connect_buttons_height dimension over 400 ms;
    // hideWithAnimation runs the same range in reverse, so the two calls pair up as the selection
    // toggles.
    ObjectAnimator slideUpAnimation = ObjectAnimator.ofFloat(view, "translationY",
        0,
        getResources().getDimension(R.dimen.two_connect_buttons_height));
    slideUpAnimation.setDuration(400);
    slideUpAnimation.start();
  }

  private void hideWithAnimation(View view) {
    ObjectAnimator slideDownAnimation = ObjectAnimator.ofFloat(view, "translationY",
        getResources().getDimension(R.dimen.two_connect_buttons_height),
        0);
    slideDownAnimation.setDuration(400);
    slideDownAnimation.start();
  }

  public void goToNextPage() {
    final String trimmedServerUrlEntered = getTrimmedServerUrlEntered();
    // Validation applies only to the on-premise choice: an entry of only spaces trims to empty and
    // shows the missing-URL error before anything is saved.
    if (!connectToGrapeSelected && trimmedServerUrlEntered.equals("")) {
      vServerUrlEditText.setError(getString(R.string.login_server_url_missing));
      return;
    }
    // Writes the normalized text back before the pattern check, so the user sees the trimmed form
    // even when it is then rejected; later getTrimmedServerUrlEntered calls reread this value.
    vServerUrlEditText.setText(trimmedServerUrlEntered);
    if (!connectToGrapeSelected && !Patterns.WEB_URL.matcher(trimmedServerUrlEntered).matches()) {
      vServerUrlEditText.setError(getString(R.string.server_url_invalid));
      return;
    }
    // Order matters: the URL is stored and set on WelsaBexAPI before LoginConnectActivity starts,
    // and finish removes this screen from the back stack.
    saveBaseUrlInRealm();
    setBaseUrlFromServerUrlEditText();
    WelsaBexAPI.getInstance().setOnPremise(!connectToGrapeSelected);
    Intent intent = new Intent(LoginServerActivity.this, LoginConnectActivity.class);
    intent.putExtra("ON_PREMISE", !connectToGrapeSelected);
    startActivity(intent);
    finish();
  }

  private void saveBaseUrlInRealm() {
    Realm realm = Realm.getDefaultInstance();
    try {
      // Each save is a new ServerUrl stamped with the current time, and that addedAt value orders
      // the suggestions.
      ServerUrl serverUrl = new ServerUrl();
      serverUrl.setName(getTrimmedServerUrlEntered());
      serverUrl.setAddedAt(System.currentTimeMillis());
      realm.executeTransaction(realm1 -> realm.insertOrUpdate(serverUrl));
    } finally {
      realm.close();
    }
  }

  private void setBaseUrlFromServerUrlEditText() {
    String trimmedServerUrlEntered = getTrimmedServerUrlEntered();
    // The hosted choice or an empty field falls back to the default URL, which has no scheme.
    String baseUrl = connectToGrapeSelected || trimmedServerUrlEntered.isEmpty() ? getString(R.string.default_base_url_without_https) : trimmedServerUrlEntered;
    // For example, with the on-premise choice and the field reading chat.local, chat.local is
    // sent; with the hosted choice, the default string is sent whatever the field holds.
    WelsaBexAPI.getInstance().setServerUrl(baseUrl);
  }

  // HELPER

  private String getTrimmedServerUrlEntered() {
    // Shared normalizer for validation, storage and the base URL: it strips the protocol through
    // Utils, then trims surrounding whitespace.
    return Utils.trimProtocolFromUrlString(vServerUrlEditText.getText().toString()).trim();
  }
}

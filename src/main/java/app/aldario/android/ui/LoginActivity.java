/*
 * Builds a sign-in screen in code and links a source in one of two ways: an Xtream account (access
 * identifier, username, password) or an M3U playlist URL. The source is checked against the brand
 * panel and the source server on the application's network executor. Typed input enters through
 * beginLogin, and a stored session is re-checked at startup by restoreSavedSession. Successful
 * paths end in finishLogin, which loads the catalog, saves and opens the session, and starts the
 * next activity. Private Xtream access may first need a four-digit code, asked for by requestCode.
 * The volatile restoringSession flag, written on both threads, decides whether profile selection
 * is skipped.
 */
package app.aldario.android.ui;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.core.graphics.drawable.DrawableCompat;

import app.aldario.android.R;
import app.aldario.android.YdtApplication;
import app.aldario.android.brand.BrandConfig;
import app.aldario.android.domain.BrandResolution;
import app.aldario.android.domain.CatalogSnapshot;
import app.aldario.android.domain.PanelOrigin;
import app.aldario.android.domain.SourceCredentials;
import app.aldario.android.domain.SourceMethod;
import app.aldario.android.net.PanelClient;
import app.aldario.android.net.SourceClient;
import app.aldario.android.net.UriTools;
import app.aldario.android.security.AccessCodeStore;
import app.aldario.android.security.SessionCredentialStore;

import com.google.android.material.button.MaterialButton;

import java.net.URI;
import java.util.Arrays;
import java.util.Locale;

public final class LoginActivity extends BaseActivity {
    /**
     * Currently selected source type. It is changed by showMethod and by the restore failure path,
     * and beginLogin's background task reads it to choose between the Xtream and playlist flows.
     */
    private SourceMethod method = SourceMethod.XTREAM;
    private EditText access;
    private EditText username;
    private EditText password;
    private EditText playlist;
    private View passwordContainer;
    private MaterialButton passwordReveal;
    private MaterialButton xtreamButton;
    private MaterialButton m3uButton;
    private MaterialButton continueButton;
    private ProgressBar progress;
    private View loadingOverlay;
    private TextView loadingMessage;
    private TextView error;
    private AccessCodeStore codeStore;
    private SessionCredentialStore sessionStore;
    /**
     * True only while a stored session is being revalidated. beginLogin clears it, so a manual
     * sign-in never counts as a resumed session when finishLogin decides where to go next.
     */
    private volatile boolean restoringSession;

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        codeStore = new AccessCodeStore(this);
        sessionStore = new SessionCredentialStore(this);
        setContentView(buildContent());
        // showMethod reads and changes the field views, so it can only run after setContentView
        // has installed the tree from buildContent.
        showMethod(SourceMethod.XTREAM);
        // Runs after the default Xtream selection so that a saved playlist session can switch the
        // form to M3U and raise the overlay.
        restoreSavedSession();
    }

    /**
     * Returns a FrameLayout holding a scrolling page (logo, heading, intro, form card, disclaimer,
     * legal links) and, above it, a full-screen validation overlay. Every size takes a smaller
     * value when Ui.isTelevision is true.
     */
    private View buildContent() {
        boolean television = Ui.isTelevision(this);
        ScrollView scroll = new ScrollView(this);
        scroll.setFillViewport(true);
        scroll.setBackground(Ui.screenBackground(this));
        LinearLayout page = Ui.column(this);
        page.setGravity(Gravity.CENTER_HORIZONTAL);
        // Example: on a television the padding is 40dp at each side, 10dp on top and 12dp at the
        // bottom; on other devices it is 22, 16, 22 and 28dp.
        page.setPadding(Ui.dp(this, television ? 40 : 22),
                Ui.dp(this, television ? 10 : 16), Ui.dp(this, television ? 40 : 22),
                Ui.dp(this, television ? 12 : 28));
        scroll.addView(page, new FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        BrandConfig brand = BrandConfig.current();
        ImageView logo = new ImageView(this);
        logo.setImageResource(R.drawable.brand_logo);
        logo.setScaleType(ImageView.ScaleType.FIT_CENTER);
        logo.setContentDescription(brand.displayName());
        page.addView(logo, new LinearLayout.LayoutParams(MATCH_PARENT, Ui.dp(this,
                television ? 58 : 112)));
        TextView heading = Ui.text(this, getString(R.string.link_signal),
                television ? 22 : 30, Ui.color(this, R.color.text_primary), true);
        heading.setGravity(Gravity.CENTER);
        page.addView(heading);
        Ui.margins(heading, 0, 9, 0, 0);
        TextView intro = Ui.text(this, getString(R.string.link_signal_body),
                television ? 12 : 14, Ui.color(this, R.color.text_secondary), false);
        intro.setGravity(Gravity.CENTER);
        page.addView(intro);
        Ui.margins(intro, 0, television ? 5 : 8, 0, television ? 10 : 20);

        LinearLayout card = Ui.column(this);
        card.setPadding(Ui.dp(this, television ? 13 : 17),
                Ui.dp(this, television ? 11 : 16), Ui.dp(this, television ? 13 : 17),
                Ui.dp(this, television ? 11 : 18));
        card.setBackground(Ui.rounded(this, Ui.color(this,
                R.color.surface_soft), 24, 1, Ui.color(this, R.color.line)));
        page.addView(card, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        LinearLayout selector = new LinearLayout(this);
        selector.setOrientation(LinearLayout.HORIZONTAL);
        xtreamButton = selectorButton(getString(R.string.xtream_codes));
        m3uButton = selectorButton(getString(R.string.m3u_playlist));
        // A width of 0 with weight 1 on both buttons splits the row evenly between the two method
        // selectors.
        selector.addView(xtreamButton, new LinearLayout.LayoutParams(0,
                Ui.dp(this, television ? 36 : 44), 1));
        selector.addView(m3uButton, new LinearLayout.LayoutParams(0,
                Ui.dp(this, television ? 36 : 44), 1));
        card.addView(selector);
        xtreamButton.setOnClickListener(view -> showMethod(SourceMethod.XTREAM));
        m3uButton.setOnClickListener(view -> showMethod(SourceMethod.M3U));

        // All four inputs are created once and stay in the card; showMethod only hides and shows
        // them.
        access = Ui.field(this, getString(R.string.access_hint));
        username = Ui.field(this, getString(R.string.username));
        Ui.SecretField passwordField = Ui.secretField(this, getString(R.string.password),
                InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        password = passwordField.input;
        passwordContainer = passwordField.root;
        passwordReveal = passwordField.reveal;
        playlist = Ui.field(this, getString(R.string.playlist_url));
        playlist.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
        access.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_identifier, 0, 0, 0);
        username.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_user, 0, 0, 0);
        password.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_key, 0, 0, 0);
        playlist.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_link, 0, 0, 0);
        // Index 0 of getCompoundDrawables is the left drawable set just above, so each field's
        // icon is tinted with the secondary text color.
        for (EditText field : new EditText[]{access, username, password, playlist}) {
            field.setCompoundDrawablePadding(Ui.dp(this, 14));
            DrawableCompat.setTintList(DrawableCompat.wrap(field.getCompoundDrawables()[0]),
                    ColorStateList.valueOf(Ui.color(this, R.color.text_secondary)));
        }
        for (EditText field : new EditText[]{access, username}) {
            card.addView(field, new LinearLayout.LayoutParams(MATCH_PARENT,
                    Ui.dp(this, television ? 44 : 56)));
            Ui.margins(field, 0, television ? 6 : 10, 0, 0);
        }
        // The password is added through its wrapper view, which holds both the input and the
        // reveal button, so hiding the wrapper hides both.
        card.addView(passwordContainer, new LinearLayout.LayoutParams(MATCH_PARENT,
                Ui.dp(this, television ? 44 : 56)));
        Ui.margins(passwordContainer, 0, television ? 6 : 10, 0, 0);
        card.addView(playlist, new LinearLayout.LayoutParams(MATCH_PARENT,
                Ui.dp(this, television ? 44 : 56)));
        Ui.margins(playlist, 0, television ? 6 : 10, 0, 0);
        continueButton = Ui.button(this, getString(R.string.continue_label));
        card.addView(continueButton, new LinearLayout.LayoutParams(MATCH_PARENT,
                Ui.dp(this, television ? 42 : 52)));
        Ui.margins(continueButton, 0, television ? 9 : 15, 0, 0);
        // The keyboard is closed first so it does not cover the busy overlay that beginLogin
        // shows.
        continueButton.setOnClickListener(view -> {
            dismissKeyboard(getCurrentFocus());
            beginLogin();
        });
        access.setSingleLine(true);
        username.setSingleLine(true);
        password.setSingleLine(true);
        // Only touch devices mask the password text.
        if (!television) {
            password.setTransformationMethod(PasswordTransformationMethod.getInstance());
        }
        playlist.setSingleLine(true);
        // Access and username move focus onward, while Done on the password or playlist field
        // submits through submitLoginFromKeyboard.
        access.setImeOptions(EditorInfo.IME_ACTION_NEXT);
        username.setImeOptions(EditorInfo.IME_ACTION_NEXT);
        password.setImeOptions(EditorInfo.IME_ACTION_DONE);
        playlist.setImeOptions(EditorInfo.IME_ACTION_DONE);
        password.setOnEditorActionListener((ignored, actionId, event) ->
                submitLoginFromKeyboard(password, actionId, event));
        playlist.setOnEditorActionListener((ignored, actionId, event) ->
                submitLoginFromKeyboard(playlist, actionId, event));
        // Fixes the D-pad order between the top fields. The link from the last visible field to
        // the continue button is set in showMethod, because that field depends on the method.
        Ui.linkVerticalFocus(access, username);
        Ui.linkVerticalFocus(username, password);

        progress = new ProgressBar(this);
        progress.setVisibility(View.GONE);
        card.addView(progress, new LinearLayout.LayoutParams(MATCH_PARENT, Ui.dp(this, 40)));
        Ui.margins(progress, 0, television ? 5 : 12, 0, 0);
        // Starts empty and doubles as a status line: busy writes "checking access" here and
        // finishLogin writes "catalog ready".
        error = Ui.text(this, "", 14, Ui.color(this, R.color.danger), false);
        error.setGravity(Gravity.CENTER);
        card.addView(error);
        TextView disclaimer = Ui.text(this, "\u233e  " + getString(R.string.source_disclaimer),
                television ? 10 : 12, Ui.color(this, R.color.text_secondary), false);
        disclaimer.setGravity(Gravity.CENTER);
        page.addView(disclaimer);
        Ui.margins(disclaimer, 18, television ? 8 : 16, 18, television ? 3 : 8);

        LinearLayout legal = new LinearLayout(this);
        legal.setGravity(Gravity.CENTER);
        legal.addView(link("♢  " + getString(R.string.privacy), brand.privacyUrl()));
        legal.addView(link("✉  " + getString(R.string.support), brand.supportUrl()));
        page.addView(legal);

        // The overlay is added after the scroll view, so it is drawn on top of the form when
        // visible.
        FrameLayout root = new FrameLayout(this);
        root.addView(scroll, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        LinearLayout validation = Ui.column(this);
        validation.setGravity(Gravity.CENTER);
        // Being clickable, the overlay takes touches itself, so the form underneath cannot be used
        // while a check runs.
        validation.setClickable(true);
        validation.setBackgroundColor(0xf208090d);
        validation.addView(new ProgressBar(this), new LinearLayout.LayoutParams(
                Ui.dp(this, television ? 46 : 54), Ui.dp(this, television ? 46 : 54)));
        loadingMessage = Ui.text(this, getString(R.string.checking_access),
                television ? 15 : 17, Ui.color(this, R.color.text_primary), true);
        loadingMessage.setGravity(Gravity.CENTER);
        validation.addView(loadingMessage);
        Ui.margins(loadingMessage, 24, 18, 24, 0);
        loadingOverlay = validation;
        loadingOverlay.setVisibility(View.GONE);
        root.addView(loadingOverlay, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        return root;
    }

    private MaterialButton selectorButton(String label) {
        // Both selector chips start unselected; showMethod applies the accent tint to the active
        // one.
        return Ui.chip(this, label, false);
    }

    /**
     * Builds a tappable label that opens the given URL in an external activity.
     */
    private TextView link(String label, String url) {
        TextView view = Ui.text(this, label, Ui.adaptive(this, 15.0F, 11.0F), Ui.color(this,
                R.color.text_primary), true);
        view.setPadding(Ui.dp(this, Ui.adaptive(this, 24, 16)), Ui.dp(this, Ui.adaptive(this,
                14, 7)), Ui.dp(this, Ui.adaptive(this, 24, 16)), Ui.dp(this,
                Ui.adaptive(this, 14, 7)));
        view.setOnClickListener(ignored -> {
            try {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
            } catch (ActivityNotFoundException noBrowser) {
                // With no browser, as on many televisions, the link does nothing.
            }
        });
        return view;
    }

    /**
     * Switches the form between the two methods. It hides the fields the method does not use,
     * tints the chosen chip with brand_accent and the other with surface, points D-pad focus from
     * the last visible field to the continue button, and clears any shown error.
     */
    private void showMethod(SourceMethod value) {
        method = value;
        boolean xtream = method == SourceMethod.XTREAM;
        access.setVisibility(xtream ? View.VISIBLE : View.GONE);
        username.setVisibility(xtream ? View.VISIBLE : View.GONE);
        passwordContainer.setVisibility(xtream ? View.VISIBLE : View.GONE);
        playlist.setVisibility(xtream ? View.GONE : View.VISIBLE);
        int selected = Ui.color(this, R.color.brand_accent);
        int unselected = Ui.color(this, R.color.surface);
        xtreamButton.setBackgroundTintList(ColorStateList.valueOf(xtream ? selected : unselected));
        m3uButton.setBackgroundTintList(ColorStateList.valueOf(xtream ? unselected : selected));
        if (xtream) {
            Ui.linkVerticalFocus(password, continueButton);
            // The reveal button sits beside the password, so moving down from it must also land on
            // the continue button.
            passwordReveal.setNextFocusDownId(continueButton.getId());
        } else {
            Ui.linkVerticalFocus(playlist, continueButton);
        }
        error.setText("");
    }

    /**
     * Reads all four fields whatever the method is, and leaves it to SourceCredentials.isComplete
     * to decide whether the chosen method has what it needs.
     */
    private void beginLogin() {
        restoringSession = false;
        SourceCredentials credentials = new SourceCredentials(method,
                access.getText().toString(), username.getText().toString(),
                password.getText().toString().toCharArray(), playlist.getText().toString());
        if (!credentials.isComplete()) {
            // The password chars are wiped before the incomplete input is rejected.
            credentials.clearSecret();
            error.setText(R.string.invalid_fields);
            return;
        }
        // The busy state is set on the UI thread before the work is handed off; later UI changes
        // from the worker go through runOnUiThread.
        busy(true);
        YdtApplication app = (YdtApplication) getApplication();
        app.networkExecutor().execute(() -> {
            try {
                BrandConfig brand = BrandConfig.current();
                if (method == SourceMethod.XTREAM) {
                    openXtream(app, brand, credentials);
                } else {
                    openPlaylist(app, brand, credentials);
                }
            } catch (Exception exception) {
                credentials.clearSecret();
                runOnUiThread(() -> showError(exception));
            }
        });
    }

    // A stored session is validated again before it is reopened; on failure the
    // fields are refilled so the user can retry.
    private void restoreSavedSession() {
        BrandConfig brand = BrandConfig.current();
        // A null result means no session is saved for this brand slug, so the form stays in its
        // default Xtream state.
        SourceCredentials saved = sessionStore.load(brand.slug());
        if (saved == null) {
            return;
        }
        restoringSession = true;
        // Shows the saved method's fields behind the overlay so the form already matches if the
        // restore fails.
        showMethod(saved.method());
        busy(true);
        YdtApplication app = (YdtApplication) getApplication();
        app.networkExecutor().execute(() -> {
            try {
                // A saved playlist is checked like openPlaylist: the brand resolves from the URL,
                // and the normalized origin must be allowed unless the brand permits any server.
                if (saved.method() == SourceMethod.M3U) {
                    BrandResolution resolution = app.panelClient()
                            .resolveAccess(saved.playlistUrl(), true);
                    ensureExpectedBrand(brand, resolution);
                    URI origin = PanelClient.normalizeOrigin(URI.create(saved.playlistUrl()));
                    if (!resolution.allowAnyServer() && !app.panelClient()
                            .permitsOrigin(resolution, origin)) {
                        throw new IllegalArgumentException(
                                "No fue posible recuperar esta fuente");
                    }
                    finishLogin(saved, resolution, app.sourceClient().validate(saved));
                    return;
                }
                // Xtream restores resolve the build's own identifier rather than the saved access,
                // because after a private login the saved access holds the origin URL, not an
                // identifier.
                BrandResolution resolution = app.panelClient()
                        .resolveIdentifier(brand.identifier());
                ensureExpectedBrand(brand, resolution);
                // Public access signed in with the server as typed, so it is restored the same way.
                if (!resolution.privateAccess()) {
                    finishLogin(saved, resolution, app.sourceClient().validate(saved));
                    return;
                }
                // The saved access must be one of the resolution's active origins; if that origin
                // is gone or inactive, the restore fails with "no longer available".
                URI origin = UriTools.requireOrigin(saved.access());
                PanelOrigin panelOrigin = resolution.origins().stream()
                        .filter(item -> item.active() && item.origin().equals(origin))
                        .findFirst().orElseThrow(() -> new IllegalArgumentException(
                                "El acceso ya no está disponible"));
                SourceClient.Validation validation = app.sourceClient().validate(saved);
                // Unless the provider may skip the code for this user and origin, a code stored
                // earlier must still validate on the panel. A missing or rejected code ends the
                // restore.
                if (resolution.privateAccess() && !app.panelClient().providerMaySkipCode(
                        resolution.slug(), saved.username(), panelOrigin.origin())) {
                    String savedCode = codeStore.load(resolution.slug(), saved.username());
                    if (savedCode == null || !app.panelClient().validatePermanentCode(
                            resolution.slug(), saved.username(), savedCode)) {
                        throw new IllegalArgumentException("Vuelve a validar el código de acceso");
                    }
                }
                finishLogin(saved, resolution, validation);
            } catch (Exception exception) {
                // On failure the flag and overlay are cleared and the fields are refilled, so one
                // tap on continue retries through beginLogin.
                runOnUiThread(() -> {
                    restoringSession = false;
                    busy(false);
                    method = saved.method();
                    if (saved.method() == SourceMethod.XTREAM) {
                        // The build identifier is used rather than the saved origin URL, because
                        // openXtream refuses an address in this field when access is private.
                        access.setText(brand.identifier());
                        username.setText(saved.username());
                        // passwordCopy gives a fresh array, which is zeroed once the String for
                        // the field is built.
                        char[] value = saved.passwordCopy();
                        try {
                            password.setText(new String(value));
                        } finally {
                            Arrays.fill(value, '\0');
                        }
                    } else {
                        playlist.setText(saved.playlistUrl());
                    }
                    showError(exception);
                });
            }
        });
    }

    /**
     * Runs on the network executor. The access field is resolved to a brand, and then either the
     * credentials are validated as typed (public access) or each active panel origin is tried in
     * turn, followed by the access-code step.
     */
    private void openXtream(YdtApplication app, BrandConfig brand, SourceCredentials credentials)
            throws Exception {
        // Example: "a:1" or "x/y" counts as a server address because it contains ':' or '/', so
        // the build identifier is resolved in its place.
        boolean urlInsteadOfIdentifier = looksLikePanel(credentials.access());
        String resolverIdentifier = urlInsteadOfIdentifier
                ? brand.identifier() : credentials.access();
        // A server address in the access field falls back to the build identifier.
        BrandResolution resolution = app.panelClient().resolveIdentifier(resolverIdentifier);
        ensureExpectedBrand(brand, resolution);
        // With public access the credentials are validated as typed, and a typed server address is
        // accepted.
        if (!resolution.privateAccess()) {
            finishLogin(credentials, resolution, app.sourceClient().validate(credentials));
            return;
        }
        // Private access needs the identifier itself, so a typed address is refused only after the
        // resolution shows access is private.
        if (urlInsteadOfIdentifier) {
            throw new IllegalArgumentException("Ingresa únicamente el identificador");
        }
        // Try each active origin until one accepts the credentials.
        Exception lastFailure = null;
        // Each active origin gets its own credential set, with the origin as its access. The first
        // origin whose checks all pass ends the method, and later origins are not tried.
        for (PanelOrigin origin : resolution.origins()) {
            if (!origin.active()) {
                continue;
            }
            // The local password copy is zeroed right after it is given to the constructor.
            char[] secret = credentials.passwordCopy();
            SourceCredentials authenticatedAtOrigin = new SourceCredentials(SourceMethod.XTREAM,
                    origin.origin().toString(), credentials.username(), secret, "");
            Arrays.fill(secret, '\0');
            try {
                SourceClient.Validation validation = app.sourceClient().validate(authenticatedAtOrigin);
                // After the server accepts the account, the typed identifier is resolved again,
                // and the same origin must still be active in that fresh result.
                BrandResolution validatedResolution = app.panelClient()
                        .resolveIdentifier(credentials.access());
                ensureExpectedBrand(brand, validatedResolution);
                PanelOrigin validatedOrigin = validatedResolution.origins().stream()
                        .filter(item -> item.active()
                                && item.origin().equals(origin.origin()))
                        .findFirst()
                        .orElseThrow(() -> new IllegalArgumentException(
                                "El acceso ya no está disponible"));
                // The original password copy is no longer needed once an origin accepted it.
                credentials.clearSecret();
                // Order of checks: first the provider's skip rule, then a stored code that still
                // validates, and only then a prompt for a new code.
                if (app.panelClient().providerMaySkipCode(validatedResolution.slug(),
                        authenticatedAtOrigin.username(), validatedOrigin.origin())) {
                    finishLogin(authenticatedAtOrigin, validatedResolution, validation);
                    return;
                }
                String saved = codeStore.load(validatedResolution.slug(),
                        authenticatedAtOrigin.username());
                if (saved != null && app.panelClient().validatePermanentCode(validatedResolution.slug(),
                        authenticatedAtOrigin.username(), saved)) {
                    finishLogin(authenticatedAtOrigin, validatedResolution, validation);
                    return;
                }
                // A stored code that the panel no longer accepts is deleted, so it is not tried
                // again.
                if (saved != null) {
                    codeStore.remove(validatedResolution.slug(), authenticatedAtOrigin.username());
                }
                // requestCode builds views, so it is posted to the UI thread. Returning here stops
                // the origin loop while the dialog waits for input.
                runOnUiThread(() -> requestCode(authenticatedAtOrigin, validatedResolution, validation));
                return;
            } catch (Exception originFailure) {
                lastFailure = originFailure;
                authenticatedAtOrigin.clearSecret();
            }
        }
        // Example: if two active origins both fail, the last failure becomes the cause of "could
        // not validate"; if no origin is active, lastFailure stays null and the "no accesses"
        // message is thrown.
        if (lastFailure != null) {
            throw new IllegalArgumentException("No fue posible validar la cuenta", lastFailure);
        }
        throw new IllegalArgumentException("No hay accesos disponibles en este momento");
    }

    private void openPlaylist(YdtApplication app, BrandConfig brand, SourceCredentials credentials)
            throws Exception {
        // Resolves the brand from the playlist URL itself, with no identifier involved, and then
        // checks that it belongs to this build.
        BrandResolution resolution = app.panelClient().resolveAccess(credentials.playlistUrl(), true);
        ensureExpectedBrand(brand, resolution);
        URI source = PanelClient.normalizeOrigin(URI.create(credentials.playlistUrl()));
        // URI.create throws IllegalArgumentException on a malformed URL, and the caller shows that
        // error like any other.
        if (!resolution.allowAnyServer() && !app.panelClient().permitsOrigin(resolution, source)) {
            throw new IllegalArgumentException("No fue posible validar esta fuente");
        }
        finishLogin(credentials, resolution, app.sourceClient().validate(credentials));
    }

    /**
     * Throws unless both the slug and the identifier returned by the panel equal the build's
     * BrandConfig; matching only one of them is not enough.
     */
    private void ensureExpectedBrand(BrandConfig expected, BrandResolution remote) {
        if (!expected.slug().equals(remote.slug()) || !expected.identifier().equals(remote.identifier())) {
            throw new IllegalArgumentException("El identificador no es válido para esta aplicación");
        }
    }

    private boolean looksLikePanel(String value) {
        String normalized = value == null ? "" : value.trim().toLowerCase(Locale.ROOT);
        return normalized.startsWith("http://") || normalized.startsWith("https://")
                || normalized.contains(".") || normalized.contains(":") || normalized.contains("/");
    }

    /**
     * Runs on the UI thread. It clears the busy state and shows a modal with a masked numeric
     * field; the credentials and validation already obtained are held by the listeners until the
     * code is accepted or the dialog is cancelled.
     */
    private void requestCode(SourceCredentials credentials, BrandResolution resolution,
            SourceClient.Validation validation) {
        busy(false);
        Ui.SecretField field = Ui.secretField(this, getString(R.string.access_code_hint),
                InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
        EditText input = field.input;
        input.setGravity(Gravity.CENTER);
        Ui.Modal modal = Ui.modal(this, getString(R.string.access_dialog_label),
                getString(R.string.access_code_title), getString(R.string.access_code_body),
                getString(R.string.cancel), getString(R.string.validate));
        modal.body.addView(field.root, new LinearLayout.LayoutParams(MATCH_PARENT,
                Ui.dp(this, 58)));
        Ui.linkVerticalFocus(input, modal.negative);
        field.reveal.setNextFocusDownId(modal.positive.getId());
        Ui.linkHorizontalFocus(modal.negative, modal.positive);
        modal.positive.setNextFocusUpId(input.getId());
        // Cancel wipes the pending secret and simply closes the dialog; the form is already idle
        // because busy was cleared above.
        modal.negative.setOnClickListener(view -> {
            credentials.clearSecret();
            modal.dialog.dismiss();
        });
        modal.positive.setOnClickListener(view -> {
            dismissKeyboard(input);
            String code = input.getText().toString().trim();
            // The code must be exactly four digits after trimming. "12345" or "12a4" is refused
            // locally, with no network call.
            if (!code.matches("\\d{4}")) {
                input.setError(getString(R.string.invalid_fields));
                return;
            }
            // Disabled while the panel check runs so a second tap cannot start a parallel
            // validation; it is enabled again only on failure.
            modal.positive.setEnabled(false);
            YdtApplication app = (YdtApplication) getApplication();
            app.networkExecutor().execute(() -> {
                try {
                    if (!app.panelClient().validatePermanentCode(resolution.slug(),
                            credentials.username(), code)) {
                        throw new IllegalArgumentException(getString(R.string.access_error));
                    }
                    // The code is stored only after the panel accepts it, so later logins and
                    // restores can pass the code step without prompting.
                    codeStore.save(resolution.slug(), credentials.username(), code);
                    runOnUiThread(modal.dialog::dismiss);
                    // Called on the worker thread because finishLogin may load the catalog over
                    // the network.
                    finishLogin(credentials, resolution, validation);
                } catch (Exception exception) {
                    runOnUiThread(() -> {
                        modal.positive.setEnabled(true);
                        input.setError(getString(R.string.access_error));
                    });
                }
            });
        });
        input.setSingleLine(true);
        // setSingleLine replaces the mask that secretField set, so it is put back.
        input.setTransformationMethod(PasswordTransformationMethod.getInstance());
        input.setImeOptions(EditorInfo.IME_ACTION_DONE);
        // Done or Enter acts exactly like pressing validate, so the four-digit check and the
        // disabled-button guard still apply.
        input.setOnEditorActionListener((ignored, actionId, event) -> {
            if (!isSubmitAction(actionId, event)) {
                return false;
            }
            modal.positive.performClick();
            return true;
        });
        modal.show();
        input.requestFocus();
    }

    /**
     * Returns false for other actions so the field keeps its default handling, such as moving
     * focus.
     */
    private boolean submitLoginFromKeyboard(EditText field, int actionId, KeyEvent event) {
        if (!isSubmitAction(actionId, event)) {
            return false;
        }
        dismissKeyboard(field);
        beginLogin();
        return true;
    }

    /**
     * Enter is matched only on key release, so one press submits once rather than on both down and
     * up.
     */
    private boolean isSubmitAction(int actionId, KeyEvent event) {
        return actionId == EditorInfo.IME_ACTION_DONE
                || actionId == EditorInfo.IME_ACTION_GO
                || (event != null && event.getAction() == KeyEvent.ACTION_UP
                && event.getKeyCode() == KeyEvent.KEYCODE_ENTER);
    }

    /**
     * Expected to run on a worker thread, since it may do network work. Its UI changes are posted
     * with runOnUiThread.
     */
    private void finishLogin(SourceCredentials credentials, BrandResolution resolution,
            SourceClient.Validation validation) {
        YdtApplication app = (YdtApplication) getApplication();
        runOnUiThread(() -> {
            busy(true);
            error.setText(R.string.catalog_ready);
            loadingMessage.setText(R.string.catalog_ready);
        });
        // Starts from the catalog that came with the validation and replaces it only when the
        // panel supplies one.
        CatalogSnapshot catalog = validation.catalog();
        if (credentials.method() == SourceMethod.XTREAM) {
            // For Xtream, the access is read as an origin. If it matches an active panel origin,
            // the catalog is loaded for that origin's slot; otherwise the validation catalog is
            // kept. An exception from requireOrigin here reaches the caller's handler.
            URI origin = UriTools.requireOrigin(credentials.access());
            PanelOrigin match = resolution.origins().stream()
                    .filter(item -> item.active() && item.origin().equals(origin))
                    .findFirst()
                    .orElse(null);
            if (match != null) {
                try {
                    // When catalogBrand is null, the resolution's slug names the catalog instead.
                    catalog = app.catalogClient().load(resolution.catalogBrand() == null ? resolution.slug() : resolution.catalogBrand(), match.slot(),
                            origin, false);
                } catch (Exception exception) {
                    // A failed panel load is ignored if the validation catalog has items. If it is
                    // empty, the playlist is reloaded; if that also fails, the panel error is
                    // shown and nothing is saved or opened.
                    if (catalog.size() == 0) {
                        try {
                            catalog = app.sourceClient()
                                    .loadPlaylist(validation.playlist()).catalog();
                        } catch (Exception fallback) {
                            credentials.clearSecret();
                            runOnUiThread(() -> showError(exception));
                            return;
                        }
                    }
                }
            }
        }
        // Playback is stopped before the session and catalog are replaced.
        app.stopPlayback();
        try {
            sessionStore.save(resolution.slug(), credentials);
        } catch (Exception ignored) {
            // Saving the session is best effort.
        }
        // The session opens and the catalog is replaced on this thread before the next activity is
        // started.
        app.session().open(credentials, resolution);
        app.catalogStore().replace(catalog);
        int validatedItems = catalog.size();
        runOnUiThread(() -> {
            busy(false);
            // Only a restore that finds an active profile goes straight to ExperienceActivity; a
            // manual login always goes to profile selection.
            boolean resumedAuthorizedSession = restoringSession
                    && app.profileStore().active().isPresent();
            restoringSession = false;
            // A restored session with an active profile skips profile selection.
            Intent next = new Intent(this, resumedAuthorizedSession
                    ? ExperienceActivity.class : ProfileActivity.class);
            next.putExtra("validated_items", validatedItems);
            startActivity(next);
            // finish removes the login screen, so going back from the next screen does not return
            // here.
            finish();
        });
    }

    /**
     * Toggles every busy indicator together: the continue button, the inline spinner, the overlay,
     * and the status text.
     */
    private void busy(boolean active) {
        continueButton.setEnabled(!active);
        progress.setVisibility(active ? View.VISIBLE : View.GONE);
        if (loadingOverlay != null) {
            loadingOverlay.setVisibility(active ? View.VISIBLE : View.GONE);
        }
        if (active && loadingMessage != null) {
            loadingMessage.setText(R.string.checking_access);
        }
        // The error line shows the status while busy and is cleared when idle, so showError must
        // set its message after calling busy(false).
        error.setText(active ? getString(R.string.checking_access) : "");
    }

    private void showError(Exception exception) {
        busy(false);
        // The message is shown as written, so the exceptions thrown in this class carry
        // user-facing text; a null or blank message falls back to access_error.
        String message = exception.getMessage();
        error.setText(message == null || message.isBlank()
                ? getString(R.string.access_error) : message);
    }

}

/*
 * Shows a profile picker and a profile create/edit screen inside one activity, rebuilding the
 * whole view tree in code each time it switches between them. onCreate sends users without stored
 * credentials to LoginActivity; otherwise it opens the editor when the profile store is empty and
 * the list when it is not. The fields manageMode, editing, editorShown and selectedAvatar hold the
 * current screen's state, which click listeners and onBackPressed read. Choosing or saving a
 * profile ends in select, which marks it in the profile store, starts ExperienceActivity and
 * finishes this activity.
 */
package app.aldario.android.ui;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Bundle;
import android.text.InputType;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewOutlineProvider;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.content.res.AppCompatResources;

import app.aldario.android.R;
import app.aldario.android.YdtApplication;
import app.aldario.android.brand.BrandConfig;
import app.aldario.android.domain.ProfileAvatars;
import app.aldario.android.domain.ViewerProfile;

import com.google.android.material.button.MaterialButton;

import java.util.List;

public final class ProfileActivity extends BaseActivity {
    private YdtApplication app;
    /**
     * When true, profile cards carry an edit badge and open the editor instead of selecting. The
     * manage button flips it and rebuilds the list.
     */
    private boolean manageMode;
    /**
     * Profile being edited, or null while creating one. The save listener reads it to choose
     * between add and update.
     */
    private ViewerProfile editing;
    private boolean editorShown;
    /**
     * Avatar resource name picked in the editor. It is compared by equals with each avatar view's
     * tag, both to draw the highlight and to pick the avatar that save moves focus up to.
     */
    private String selectedAvatar;

    @Override protected void onCreate(Bundle savedInstanceState) { super.onCreate(savedInstanceState);
        // The return after finish keeps the profile screens from being built for a user who has no
        // credentials.
        app=(YdtApplication) getApplication(); if(app.session().credentials().isEmpty()){startActivity(new Intent(this,LoginActivity.class));finish();return;}
        // With no profiles, the editor opens in create mode without a cancel button, because
        // showEditor only adds cancel when the store is not empty.
        if(app.profileStore().all().isEmpty()) showEditor(null); else showProfiles(); }

    /**
     * Clearing editorShown here is what onBackPressed uses to tell the list from the editor.
     */
    private void showProfiles(){editing=null;editorShown=false;boolean tv=Ui.isTelevision(this);ScrollView scroll=baseScroll();LinearLayout content=(LinearLayout)scroll.getChildAt(0);addBrand(content,tv?52:92);
        TextView title=Ui.text(this,getString(R.string.who_is_watching),tv?22:30,Ui.color(this,R.color.text_primary),true);title.setGravity(Gravity.CENTER);content.addView(title);
        TextView sub=Ui.text(this,getString(R.string.profiles_local),tv?12:14,Ui.color(this,R.color.text_secondary),false);sub.setGravity(Gravity.CENTER);content.addView(sub);Ui.margins(sub,12,tv?4:7,12,tv?12:22);
        // Grids get 5 columns when the smallest screen width is at least 600dp, and 3 otherwise.
        GridLayout grid=new GridLayout(this);int columns=getResources().getConfiguration().smallestScreenWidthDp>=600?5:3;grid.setColumnCount(columns);grid.setAlignmentMode(GridLayout.ALIGN_BOUNDS);
        List<ViewerProfile> profiles=app.profileStore().all();for(ViewerProfile profile:profiles)addProfileCard(grid,profile,columns);
        // The add card appears only while the count is below maxProfiles. For example, with a
        // limit of 5 and 5 profiles, no add card is shown.
        if(profiles.size()<app.profileStore().maxProfiles())addProfileCard(grid,null,columns);content.addView(grid,new LinearLayout.LayoutParams(MATCH_PARENT,WRAP_CONTENT));
        MaterialButton manage=Ui.button(this,getString(manageMode?R.string.finish:R.string.manage_profiles));manage.setIcon(AppCompatResources.getDrawable(this,manageMode?R.drawable.ic_close:R.drawable.ic_edit));manage.setIconTint(ColorStateList.valueOf(Color.WHITE));
        // Toggling rebuilds the whole screen, so the button label, its icon and the card badges
        // all follow the new mode.
        manage.setOnClickListener(v->{manageMode=!manageMode;showProfiles();});content.addView(manage,new LinearLayout.LayoutParams(MATCH_PARENT,Ui.dp(this,tv?46:52)));Ui.margins(manage,0,tv?12:22,0,0);setContentView(scroll);}

    /**
     * A null profile builds the add card. Its click opens the editor in create mode. Other cards
     * open the editor in manage mode, and otherwise select the profile.
     */
    private void addProfileCard(GridLayout grid,ViewerProfile profile,int columns){boolean tv=Ui.isTelevision(this);LinearLayout card=Ui.column(this);card.setGravity(Gravity.CENTER_HORIZONTAL);card.setPadding(Ui.dp(this,5),Ui.dp(this,5),Ui.dp(this,5),Ui.dp(this,12));Ui.remoteFocusable(card);
        FrameLayout frame=new FrameLayout(this);ImageView avatar=new ImageView(this);avatar.setScaleType(ImageView.ScaleType.CENTER_CROP);avatar.setClipToOutline(true);avatar.setOutlineProvider(ViewOutlineProvider.BACKGROUND);avatar.setBackground(Ui.rounded(this,Ui.color(this,R.color.surface_high),24,1,Ui.color(this,R.color.line)));
        if(profile==null){avatar.setImageResource(R.drawable.ic_add);avatar.setPadding(Ui.dp(this,30),Ui.dp(this,30),Ui.dp(this,30),Ui.dp(this,30));avatar.setColorFilter(Ui.color(this,R.color.brand_accent));}else avatar.setImageResource(resource(profile.avatarResource()));
        // The edit badge is drawn only on real profiles while in manage mode, in the bottom-end
        // corner of the avatar.
        frame.addView(avatar,new FrameLayout.LayoutParams(MATCH_PARENT,MATCH_PARENT));if(manageMode&&profile!=null){ImageView badge=new ImageView(this);badge.setImageResource(R.drawable.ic_edit);badge.setPadding(Ui.dp(this,8),Ui.dp(this,8),Ui.dp(this,8),Ui.dp(this,8));badge.setBackground(Ui.rounded(this,Ui.color(this,R.color.brand_accent),18,0,0));frame.addView(badge,new FrameLayout.LayoutParams(Ui.dp(this,38),Ui.dp(this,38),Gravity.BOTTOM|Gravity.END));}card.addView(frame,new LinearLayout.LayoutParams(Ui.dp(this,tv?68:94),Ui.dp(this,tv?68:94)));
        // A width of 0 with column weight 1 makes every column share the grid width equally.
        TextView name=Ui.text(this,profile==null?getString(R.string.add_profile):profile.name(),tv?11:13,Ui.color(this,R.color.text_primary),true);name.setGravity(Gravity.CENTER);name.setMaxLines(1);card.addView(name,new LinearLayout.LayoutParams(MATCH_PARENT,WRAP_CONTENT));Ui.margins(name,0,tv?5:8,0,0);card.setOnClickListener(v->{if(profile==null)showEditor(null);else if(manageMode)showEditor(profile);else select(profile);});GridLayout.LayoutParams lp=new GridLayout.LayoutParams();lp.width=0;lp.height=WRAP_CONTENT;lp.columnSpec=GridLayout.spec(GridLayout.UNDEFINED,1f);lp.setMargins(Ui.dp(this,3),Ui.dp(this,5),Ui.dp(this,3),Ui.dp(this,5));grid.addView(card,lp);}

    /**
     * selectedAvatar must be set before buildAvatarGrid runs, since the grid reads it to decide
     * which tile gets the highlighted border.
     */
    private void showEditor(ViewerProfile profile){editing=profile;editorShown=true;boolean tv=Ui.isTelevision(this);selectedAvatar=profile==null?ProfileAvatars.first():profile.avatarResource();ScrollView scroll=baseScroll();LinearLayout content=(LinearLayout)scroll.getChildAt(0);addBrand(content,tv?46:82);
        TextView title=Ui.text(this,getString(profile==null?R.string.create_profile:R.string.edit_profile),tv?21:28,Ui.color(this,R.color.text_primary),true);title.setGravity(Gravity.CENTER);content.addView(title);
        TextView sub=Ui.text(this,getString(R.string.choose_avatar),tv?12:14,Ui.color(this,R.color.text_secondary),false);sub.setGravity(Gravity.CENTER);content.addView(sub);Ui.margins(sub,0,tv?4:7,0,tv?10:20);
        // On TV the field gets remote-focus handling. Elsewhere it is made a touch-focusable text
        // input that capitalises sentences.
        EditText name=Ui.field(this,getString(R.string.profile_name));if(tv)Ui.remoteFocusable(name);else{name.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);name.setFocusable(true);name.setFocusableInTouchMode(true);name.setClickable(true);}if(profile!=null)name.setText(profile.name());content.addView(name,new LinearLayout.LayoutParams(MATCH_PARENT,Ui.dp(this,tv?48:58)));
        // The avatar grid uses 10 columns on TV, 5 on screens at least 600dp wide, and 4
        // otherwise.
        GridLayout grid=new GridLayout(this);int columns=tv?10:(getResources().getConfiguration().smallestScreenWidthDp>=600?5:4);grid.setColumnCount(columns);buildAvatarGrid(grid,columns);content.addView(grid,new LinearLayout.LayoutParams(MATCH_PARENT,WRAP_CONTENT));Ui.margins(grid,0,tv?9:16,0,tv?9:16);
        // The name is trimmed before it is checked and stored. "  Ana " is saved as "Ana", and a
        // name of only spaces shows the required error and stays in the editor.
        MaterialButton save=Ui.button(this,getString(R.string.save_and_continue));save.setOnClickListener(v->{dismissKeyboard(name);String entered=name.getText().toString().trim();if(entered.isEmpty()){name.setError(getString(R.string.profile_name_required));return;}ViewerProfile result=editing==null?app.profileStore().add(entered,selectedAvatar):app.profileStore().update(editing.id(),entered,selectedAvatar);select(result);});
        // Both the IME done action and an Enter key-up route through save.performClick, so
        // keyboard, remote and tap share one save path. Focus is wired only after save exists.
        name.setSingleLine(true);name.setImeOptions(EditorInfo.IME_ACTION_DONE);name.setOnEditorActionListener((v,action,event)->{if(action==EditorInfo.IME_ACTION_DONE||(event!=null&&event.getAction()==KeyEvent.ACTION_UP&&event.getKeyCode()==KeyEvent.KEYCODE_ENTER)){save.performClick();return true;}return false;});content.addView(save,new LinearLayout.LayoutParams(MATCH_PARENT,Ui.dp(this,tv?48:56)));wireEditorFocus(name,grid,save,columns);
        // Delete appears only when an existing profile is being edited.
        if(profile!=null){MaterialButton delete=Ui.button(this,getString(R.string.delete_profile));delete.setBackgroundTintList(ColorStateList.valueOf(Ui.color(this,R.color.surface_soft)));delete.setTextColor(Ui.color(this,R.color.danger));delete.setOnClickListener(v->confirmDelete(profile));content.addView(delete,new LinearLayout.LayoutParams(MATCH_PARENT,Ui.dp(this,52)));Ui.margins(delete,0,9,0,0);}
        // Cancel is offered only when profiles exist to go back to. The name field takes focus
        // after setContentView, once the views are attached.
        if(!app.profileStore().all().isEmpty()){MaterialButton cancel=Ui.button(this,getString(R.string.cancel));cancel.setBackgroundTintList(ColorStateList.valueOf(Color.TRANSPARENT));cancel.setTextColor(Ui.color(this,R.color.text_secondary));cancel.setOnClickListener(v->showProfiles());content.addView(cancel,new LinearLayout.LayoutParams(MATCH_PARENT,Ui.dp(this,48)));}setContentView(scroll);name.requestFocus();}

    /**
     * Each tile is tagged with its avatar name, and updateAvatarSelection and wireEditorFocus
     * match on that tag. Content descriptions are numbered from 1. A click restyles the tiles in
     * place rather than rebuilding the grid.
     */
    private void buildAvatarGrid(GridLayout grid,int columns){grid.removeAllViews();boolean tv=Ui.isTelevision(this);int idx=0;for(String avatar:ProfileAvatars.current()){ImageView image=new ImageView(this);image.setTag(avatar);image.setContentDescription(getString(R.string.choose_avatar)+" "+(++idx));image.setScaleType(ImageView.ScaleType.CENTER_CROP);image.setImageResource(resource(avatar));image.setClipToOutline(true);image.setOutlineProvider(ViewOutlineProvider.BACKGROUND);boolean selected=avatar.equals(selectedAvatar);image.setBackground(Ui.rounded(this,Ui.color(this,R.color.surface_high),20,selected?3:1,Ui.color(this,selected?R.color.brand_accent:R.color.line)));image.setPadding(Ui.dp(this,selected?3:1),Ui.dp(this,selected?3:1),Ui.dp(this,selected?3:1),Ui.dp(this,selected?3:1));image.setOnClickListener(v->{selectedAvatar=avatar;updateAvatarSelection(grid);v.requestFocus();});Ui.remoteFocusable(image);GridLayout.LayoutParams lp=new GridLayout.LayoutParams();lp.width=0;lp.height=Ui.dp(this,tv?58:78);lp.columnSpec=GridLayout.spec(GridLayout.UNDEFINED,1f);lp.setMargins(Ui.dp(this,4),Ui.dp(this,4),Ui.dp(this,4),Ui.dp(this,4));grid.addView(image,lp);}}

    /**
     * Every tile is restyled. The selected one gets a 3dp accent border and 3dp padding, and the
     * others get a 1dp line border and 1dp padding.
     */
    private void updateAvatarSelection(GridLayout grid){for(int i=0;i<grid.getChildCount();i++){View v=grid.getChildAt(i);boolean selected=selectedAvatar.equals(v.getTag());v.setBackground(Ui.rounded(this,Ui.color(this,R.color.surface_high),20,selected?3:1,Ui.color(this,selected?R.color.brand_accent:R.color.line)));v.setPadding(Ui.dp(this,selected?3:1),Ui.dp(this,selected?3:1),Ui.dp(this,selected?3:1),Ui.dp(this,selected?3:1));}}

    /**
     * With no avatars, the name field links straight to save. Otherwise the name links to the
     * first tile, and the last `columns` children point down to save, which is why missing ids are
     * generated. For example, 23 tiles in 10 columns give indices 13 to 22. Save links up to the
     * selected tile, or to the first tile when none matches.
     */
    private void wireEditorFocus(EditText name,GridLayout grid,MaterialButton save,int columns){if(grid.getChildCount()==0){Ui.linkVerticalFocus(name,save);return;}Ui.linkVerticalFocus(name,grid.getChildAt(0));if(save.getId()==View.NO_ID)save.setId(View.generateViewId());int start=Math.max(0,grid.getChildCount()-columns);for(int i=start;i<grid.getChildCount();i++){View v=grid.getChildAt(i);if(v.getId()==View.NO_ID)v.setId(View.generateViewId());v.setNextFocusDownId(save.getId());}View upFrom=grid.getChildAt(0);for(int i=0;i<grid.getChildCount();i++)if(selectedAvatar.equals(grid.getChildAt(i).getTag()))upFrom=grid.getChildAt(i);Ui.linkVerticalFocus(upFrom,save);}

    /**
     * Deleting the last profile reopens the editor in create mode rather than an empty list.
     */
    private void confirmDelete(ViewerProfile profile){new AlertDialog.Builder(this).setTitle(R.string.delete_profile).setMessage(getString(R.string.delete_profile_confirm,profile.name())).setNegativeButton(R.string.cancel,null).setPositiveButton(R.string.delete,(d,w)->{app.profileStore().delete(profile.id());if(app.profileStore().all().isEmpty())showEditor(null);else showProfiles();}).show();}
    /**
     * fillViewport stretches the column to at least the screen height. Callers read child 0 as
     * that column.
     */
    private ScrollView baseScroll(){boolean tv=Ui.isTelevision(this);ScrollView scroll=new ScrollView(this);scroll.setFillViewport(true);scroll.setBackground(Ui.screenBackground(this));LinearLayout content=Ui.column(this);content.setGravity(Gravity.CENTER_HORIZONTAL);content.setPadding(Ui.dp(this,tv?38:22),Ui.dp(this,tv?12:24),Ui.dp(this,tv?38:22),Ui.dp(this,tv?16:34));scroll.addView(content,new FrameLayout.LayoutParams(MATCH_PARENT,WRAP_CONTENT));return scroll;}
    private void addBrand(LinearLayout content,int height){ImageView logo=new ImageView(this);logo.setImageResource(R.drawable.brand_logo);logo.setScaleType(ImageView.ScaleType.FIT_CENTER);logo.setContentDescription(BrandConfig.current().displayName());content.addView(logo,new LinearLayout.LayoutParams(MATCH_PARENT,Ui.dp(this,height)));Ui.margins(logo,0,0,0,12);}
    /**
     * getIdentifier returns 0 for an unknown drawable name, and such avatars fall back to
     * ic_person.
     */
    private int resource(String name){int value=getResources().getIdentifier(name,"drawable",getPackageName());return value==0?R.drawable.ic_person:value;}
    /**
     * FLAG_ACTIVITY_CLEAR_TOP together with finish keeps this screen off the back stack once a
     * profile is chosen.
     */
    private void select(ViewerProfile profile){app.profileStore().select(profile.id());Intent intent=new Intent(this,ExperienceActivity.class);intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);startActivity(intent);finish();}
    /**
     * In the editor, back returns to the list. With no profiles, back does nothing. Otherwise the
     * default behaviour leaves the screen.
     */
    @Override public void onBackPressed(){if(editorShown||app.profileStore().all().isEmpty())if(!app.profileStore().all().isEmpty())showProfiles();else return;else super.onBackPressed();}
}

/*
 * Drives the navigation drawer list, which switches between two row sets held in navDrawerItems: a
 * header plus four test-type rows, or the exam list taken from examnames. Clicks arrive in
 * onClick, which rebuilds or extends that list and updates the selection state (current,
 * current_type, current_exam, current_subtype and the expansion flags). It reports the chosen
 * exam, type and sub-item through DrawerInterface.respond. onBindViewHolder then reads the same
 * state to decide which of the three layouts in each row is visible and which title is
 * highlighted. Sub-items for Topic Test and Full Test are inserted under their parent rows from
 * per-exam JSON arrays.
 */
package com.evrovik.landing;

import android.animation.ArgbEvaluator;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.ActivityOptionsCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evrovik.Evrovik.R;
import com.evrovik.data.NavDrawerItem;
import com.evrovik.model.DrawerInterface;
import com.evrovik.profile.ProfileActivity;
import com.evrovik.view.CircularImageView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * A Recycler view adapter which shows the items on the navigation Drawer
 */
public class DrawerListAdapter extends RecyclerView.Adapter<DrawerListAdapter.DrawerListHolder> implements View.OnClickListener,
		View.OnTouchListener {

	public DrawerListAdapter(MainActivity activity, Context c, ArrayList<NavDrawerItem> data, int currentType, ArrayList<JSONArray> topicSubList, ArrayList<JSONArray> fullSubList,
							 String token) {
		examListShown = false;
		this.current_type = currentType;
		// This can run before the other fields are assigned because it only touches
		// navDrawerItems, which its field initializer has already created.
		this.setnavigationDefaultItem();
		this.examnames = data;
		mactivity = activity;
		mcontext = c;
		comm = activity;
		this.topicSubList = topicSubList;
		this.fullSubList = fullSubList;
		this.token = token;
		// The font is loaded once here and applied to every title bound later.
		this.custom_font = Typeface.createFromAsset(c.getAssets(), "Fonts/FacitWeb.ttf");
	}

	/**
	 * The rows currently displayed. They are swapped wholesale between the default set and the
	 * exam set, and extended in place with sub-items.
	 */
	private ArrayList<NavDrawerItem> navDrawerItems = new ArrayList<>();
	private MainActivity mactivity;
	private ArrayList<JSONArray> topicSubList, fullSubList;
	private Context mcontext;
	/**
	 * Entry 0 carries the user: its title is the displayed name and its count is the image handed
	 * to ProfileActivity. Exams start at index 1.
	 */
	private final ArrayList<NavDrawerItem> examnames;
	/**
	 * Set by onClick to 1 Scheduled, 2 Topic, 3 Part or 4 Full, the same number passed to respond
	 * and to getColor.
	 */
	private int current_type = 1;
	/**
	 * Index into examnames, set from the tapped exam row; respond always receives it minus one.
	 */
	private int current_exam = 1;
	/**
	 * 1-based position within the open Topic or Full sub-list of the chosen item; -1 until one is
	 * chosen.
	 */
	private int current_subtype = -1;
	private String token;
	/**
	 * Title of the selected top-level row; a default row whose title equals this is drawn in the
	 * type color.
	 */
	private String current = "Scheduled Test";
	private Typeface custom_font;
	/**
	 * examListShown picks which row set is showing; topic_flag and full_flag record which sub-list
	 * is expanded, and onClick never leaves both set.
	 */
	private boolean examListShown = false, topic_flag = false, full_flag = false;

	/**
	 * Receives selections as respond("Drawer_Position_Changed", exam index, type, sub-item title
	 * or null).
	 */
	DrawerInterface comm;

	// Adding default items to the list
	private void setnavigationDefaultItem() {
		// The old size must be read before clearing so the right change notifications can be sent
		// afterwards.
		int oldsize = this.navDrawerItems.size();
		this.navDrawerItems.clear();
		// Row 0 is the header and its title is never drawn, since onBindViewHolder fills row 0
		// from examnames. The four titles are matched literally elsewhere, and their positions 2
		// and 4 fix where sub-items are inserted.
		this.navDrawerItems.add(new NavDrawerItem("FirstItem", 0));
		this.navDrawerItems.add(new NavDrawerItem("Scheduled Test", 0));
		this.navDrawerItems.add(new NavDrawerItem("Topic Test", 0));
		this.navDrawerItems.add(new NavDrawerItem("Part Test", 0));
		this.navDrawerItems.add(new NavDrawerItem("Full Test", 0));
		notifyRowsReplaced(oldsize);
	}

	// Adding Exam Names while expanding list
	private void setnavigationExamItem() {
		int oldsize = this.navDrawerItems.size();
		this.navDrawerItems.clear();
		// Only references are copied, so this list and examnames share the same NavDrawerItem
		// objects.
		for (int i = 0; i < examnames.size(); i++)
			this.navDrawerItems.add(examnames.get(i));
		notifyRowsReplaced(oldsize);
	}

	/**
	 * The rows the old and new lists share are redrawn in place; rows past the shorter end are
	 * reported as removed or as inserted.
	 */
	private void notifyRowsReplaced(int oldsize) {
		// Going from 5 default rows to 3 exam rows marks rows 0–2 changed and removes 2 rows from
		// index 3; going from 5 to 7 marks rows 0–4 changed and inserts 2 at index 5. Equal sizes
		// insert zero rows.
		this.notifyItemRangeChanged(0, Math.min(oldsize, navDrawerItems.size()));
		if (oldsize > navDrawerItems.size())
			this.notifyItemRangeRemoved(navDrawerItems.size(), oldsize - navDrawerItems.size());
		else
			this.notifyItemRangeInserted(oldsize, navDrawerItems.size() - oldsize);
	}

	@SuppressLint("ClickableViewAccessibility")
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Both row layouts carry their holder as a tag, set in onBindViewHolder, so the pressed
		// layout is found from the view id.
		int id = v.getId();
		DrawerListHolder viewHolder = (DrawerListHolder) v.getTag();
		RelativeLayout touchedRow = null;
		if (id == R.id.rv_Drawer)
			touchedRow = viewHolder.rvDrawer;
		else if (id == R.id.rv_Expanded)
			touchedRow = viewHolder.rvExpanded;

		if (touchedRow != null)
			switch (event.getAction() & MotionEvent.ACTION_MASK) {
				case MotionEvent.ACTION_DOWN: {
					// Only before Lollipop, the background fades to light gray on press and back
					// to white on release or cancel, each over 300 ms; later versions get no
					// animation here.
					if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
						ObjectAnimator colorFade = ObjectAnimator.ofObject(touchedRow, "backgroundColor", new ArgbEvaluator(), Color.WHITE,
								Color.LTGRAY);
						colorFade.setDuration(300);
						colorFade.start();
					}
					break;
				}
				case MotionEvent.ACTION_CANCEL:
				case MotionEvent.ACTION_UP:
				case MotionEvent.ACTION_OUTSIDE: {
					if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
						ObjectAnimator colorFade = ObjectAnimator.ofObject(touchedRow, "backgroundColor", new ArgbEvaluator(), Color.LTGRAY,
								Color.WHITE);
						colorFade.setDuration(300);
						colorFade.start();
					}
					break;
				}
			}
		// Returning false leaves the event unconsumed so the click listener still fires.
		return false;
	}

	@Override
	public void onClick(View view) {
		DrawerListHolder viewHolder = (DrawerListHolder) view.getTag();
		int pos = viewHolder.getAdapterPosition();
		// Row 0 is the header: each tap toggles between the exam list and the default list and
		// collapses any open sub-list.
		if (pos == 0) {
			if (!examListShown) {
				this.setnavigationExamItem();
				examListShown = true;
				topic_flag = false;
				full_flag=false;

			} else {
				this.setnavigationDefaultItem();
				examListShown = false;
				topic_flag = false;
				full_flag=false;
			}
		} else if (this.navDrawerItems.size() > pos)
			if (this.navDrawerItems.get(pos).getIcon() == -1) {
				// Icon -1 marks an exam row. Picking a different exam resets the selection to
				// Scheduled Test and reports pos - 1, because entry 0 is the user; tapping row 2
				// reports exam 1. Re-tapping the current exam only closes the list.
				if (current_exam != pos) {
					current = "Scheduled Test";
					current_type = 1;
					topic_flag = false;
					full_flag=false;
					comm.respond("Drawer_Position_Changed", pos - 1, 1, null);
				}

				current_exam = pos;
				this.setnavigationDefaultItem();
				examListShown = false;
			} else if (this.navDrawerItems.get(pos).getIcon() == 0) {

				// Each test-type branch first rebuilds the default rows, which drops any sub-list
				// that was open.
				if (this.navDrawerItems.get(pos).getTitle().contentEquals("Scheduled Test")) {
					this.setnavigationDefaultItem();
					current = "Scheduled Test";
					current_type = 1;
					examListShown = false;
					topic_flag = false;
					full_flag=false;
					comm.respond("Drawer_Position_Changed", current_exam - 1, 1, null);
				} else if (this.navDrawerItems.get(pos).getTitle().contentEquals("Topic Test")) {
					this.setnavigationDefaultItem();
					// Topic Test sits at row 2, so its names go to rows 3, 4, … with icon 2, each
					// insert notified on its own. A name that fails to read is printed and not
					// added. A second tap leaves the list collapsed.
					if (!topic_flag) {
						topic_flag = true;
						examListShown = false;
						full_flag=false;
						// Sub-lists are indexed by exam, so exam row 1 reads topicSubList entry 0.
						for (int i = 1; i <= topicSubList.get(current_exam - 1).length(); i++) {
							try {
								navDrawerItems.add(i + 2, new NavDrawerItem(topicSubList.get(current_exam - 1).getString(i - 1), 2));
								this.notifyItemInserted(i + 2);
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
					} else {
						topic_flag = false;
						examListShown = false;
						full_flag=false;
					}
				} else if (this.navDrawerItems.get(pos).getTitle().contentEquals("Part Test")) {
					this.setnavigationDefaultItem();
					this.current = "Part Test";
					this.current_type = 3;
					examListShown = false;
					topic_flag = false;
					full_flag=false;
					comm.respond("Drawer_Position_Changed", current_exam - 1, 3, null);
				} else if (this.navDrawerItems.get(pos).getTitle().contentEquals("Full Test")) {
					this.setnavigationDefaultItem();
					// Works like Topic Test but under row 4 with icon 4, so the names start at row
					// 5.
					if (!full_flag) {
						full_flag = true;
						examListShown = false;
						topic_flag = false;
						for (int i = 1; i <= fullSubList.get(current_exam - 1).length(); i++) {
							try {
								navDrawerItems.add(i + 4, new NavDrawerItem(fullSubList.get(current_exam - 1).getString(i - 1), 4));
								this.notifyItemInserted(i + 4);
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
					} else {
						topic_flag = false;
						examListShown = false;
						full_flag=false;
					}
				}
			} else if (this.navDrawerItems.get(pos).getIcon() == 2) {
				try {
					this.current = "Topic Test";
					this.current_type = 2;
					// Sub-items start right after their parent, so row 3 gives subtype 1 and reads
					// name index 0. notifyDataSetChanged redraws every row so the old highlight
					// clears. If reading fails, the selection is already updated but respond is
					// not called.
					this.current_subtype = pos - 2;
					this.notifyDataSetChanged();
					comm.respond("Drawer_Position_Changed", current_exam - 1, 2,
							topicSubList.get(current_exam - 1).getString(current_subtype - 1));
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			} else if (this.navDrawerItems.get(pos).getIcon() == 4) {
				try {
					this.current = "Full Test";
					this.current_type = 4;
					// Full sub-items start at row 5, so row 5 gives subtype 1 and reads index 0 of
					// this exam's full list.
					this.current_subtype = pos - 4;
					this.notifyDataSetChanged();
					comm.respond("Drawer_Position_Changed", current_exam - 1, 4,
							fullSubList.get(current_exam - 1).getString(current_subtype - 1));
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
	}

	// According to test type colors are defined
	int getColor(int type) {
		// Types 1 to 4 each get their own color and any other value gets a fallback; the result
		// colors the selected title.
		int color;
		switch (type) {
			case 4:
				color = Color.parseColor("#f44336");
				break;
			case 3:
				color = Color.parseColor("#ffc107");
				break;
			case 2:
				color = Color.parseColor("#4caf50");
				break;
			case 1:
				color = Color.parseColor("#03a9f4");
				break;
			default:
				color = Color.parseColor("#00bcd4");
				break;

		}
		return color;
	}

	// According to test type images are defined
	int getImage(String title) {
		int image;
		// Titles other than the four test types fall back to the launcher icon.
		if (title.contentEquals("Scheduled Test"))
			image = R.drawable.ic_scheduled;
		else if (title.contentEquals("Topic Test"))
			image = R.drawable.ic_topic;

		else if (title.contentEquals("Part Test"))
			image = R.drawable.ic_part;
		else if (title.contentEquals("Full Test"))
			image = R.drawable.ic_full;
		else
			image = R.drawable.ic_launcher;
		return image;

	}

	@Override
	public int getItemCount() {
		// Counts the rows being shown, not the entries in examnames.
		return this.navDrawerItems.size();
	}

	// called when profile pic changes
	public void updateprofilepic(int pos, String url) {
		// The url is stored in the entry's count, which the profile screen receives as its image.
		// pos indexes examnames and is also the row refreshed, so the two match for row 0 or while
		// the exam list is showing. Any exception, such as a bad index, is printed and ignored.
		try {
			NavDrawerItem tochangeData = examnames.get(pos);
			tochangeData.setCount(url);
			examnames.set(pos, tochangeData);
			this.notifyItemChanged(pos);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	@Override
	public void onBindViewHolder(DrawerListHolder viewHolder, int position) {
		// With no entries nothing is bound, because the header reads examnames.get(0).
		if (examnames.size() > 0) {
			// Each row holds three layouts and binding shows one of them: rvUpper serves the
			// header, and every row while the exam list is open.
			if (position == 0 || examListShown) {
				viewHolder.rvUpper.setVisibility(View.VISIBLE);
				viewHolder.rvDrawer.setVisibility(View.GONE);
				viewHolder.rvExpanded.setVisibility(View.GONE);

				if (position != 0) {
					viewHolder.civProfile.setVisibility(View.GONE);
					viewHolder.Name.setVisibility(View.GONE);
					viewHolder.ivDrop.setVisibility(View.GONE);

					// The selected exam is hidden from the list because the header already names
					// it.
					if (current_exam == position) {
						viewHolder.rvUpper.setVisibility(View.GONE);
					}
					viewHolder.examName.setText(this.navDrawerItems.get(position).getTitle());
				} else {
					viewHolder.civProfile.setVisibility(View.VISIBLE);
					viewHolder.Name.setVisibility(View.VISIBLE);
					viewHolder.ivDrop.setVisibility(View.VISIBLE);

					try {
						viewHolder.Name.setText(examnames.get(0).getTitle());
						// The header shows the user name from entry 0 and the selected exam's
						// title; its arrow points up while the list is open.
						viewHolder.examName.setText(examnames.get(current_exam).getTitle());
						if (examListShown)
							viewHolder.ivDrop.setImageResource(R.drawable.ic_arrow_drop_up_grey600_24dp);
						else
							viewHolder.ivDrop.setImageResource(R.drawable.ic_arrow_drop_down_grey600_24dp);
					} catch (Exception e) {
						e.printStackTrace();
					}
					viewHolder.civProfile.setTag(viewHolder);
					// Opens the profile with a shared-element transition on the picture, passing
					// image, name and token; the result comes back to mactivity under request code
					// 100.
					viewHolder.civProfile.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							DrawerListHolder viewHolder = (DrawerListHolder) v.getTag();
							ActivityOptionsCompat options = ActivityOptionsCompat.makeSceneTransitionAnimation(mactivity, viewHolder.civProfile, "ProfilePic");
							Intent i = new Intent(mcontext, ProfileActivity.class);
							Bundle b = new Bundle();
							b.putString("Image", examnames.get(0).getCount());
							b.putString("Name", examnames.get(0).getTitle());
							b.putString("token", token);
							i.putExtras(b);
							ActivityCompat.startActivityForResult(mactivity, i, 100, options.toBundle());

						}
					});

				}
				viewHolder.rvUpper.setTag(viewHolder);
				// Header and exam rows go to onClick, where position 0 toggles the list and other
				// positions pick an exam.
				viewHolder.rvUpper.setOnClickListener(this);

			} else {
				viewHolder.rvUpper.setVisibility(View.GONE);
				if (position != 0) {
					// In the default list, icon 0 rows are test types drawn with rvDrawer; other
					// icons are sub-items drawn with rvExpanded.
					if (this.navDrawerItems.get(position).getIcon() == 0) {
						viewHolder.rvExpanded.setVisibility(View.GONE);
						viewHolder.rvDrawer.setVisibility(View.VISIBLE);
						viewHolder.txtTitle.setText(this.navDrawerItems.get(position).getTitle());
						viewHolder.txtTitle.setTypeface(custom_font);
						viewHolder.ivIcon.setImageResource(getImage(this.navDrawerItems.get(position).getTitle()));
						// Only the expandable types show an arrow, pointing up while their
						// sub-list is open; INVISIBLE keeps the arrow's space on the other rows.
						if (this.navDrawerItems.get(position).getTitle().contentEquals("Topic Test")) {
							viewHolder.ivDropList.setVisibility(View.VISIBLE);
							if (topic_flag)
								viewHolder.ivDropList.setImageResource(R.drawable.ic_arrow_drop_up_grey600_24dp);
							else
								viewHolder.ivDropList.setImageResource(R.drawable.ic_arrow_drop_down_grey600_24dp);
						} else if (this.navDrawerItems.get(position).getTitle().contentEquals("Full Test")) {
							viewHolder.ivDropList.setVisibility(View.VISIBLE);
							if (full_flag)
								viewHolder.ivDropList.setImageResource(R.drawable.ic_arrow_drop_up_grey600_24dp);
							else
								viewHolder.ivDropList.setImageResource(R.drawable.ic_arrow_drop_down_grey600_24dp);
						} else {
							viewHolder.ivDropList.setVisibility(View.INVISIBLE);
						}
						if (this.navDrawerItems.get(position).getTitle().contentEquals(current))
							viewHolder.txtTitle.setTextColor(getColor(current_type));

						else
							viewHolder.txtTitle.setTextColor(Color.parseColor("#4f4f4f"));

					} else {
						viewHolder.rvDrawer.setVisibility(View.GONE);
						viewHolder.rvExpanded.setVisibility(View.VISIBLE);
						viewHolder.exTitle.setText(this.navDrawerItems.get(position).getTitle());
						viewHolder.exTitle.setTypeface(custom_font);

						// A sub-item is highlighted when its row equals type plus subtype, the
						// reverse of pos - 2 and pos - 4 in onClick, and its icon matches the
						// type. With Full sub-item 1 chosen (4 + 1 = 5) and Topic Test expanded
						// with three names, row 5 holds a topic name with icon 2 and stays gray.
						if (position == current_type + current_subtype)
							if (navDrawerItems.get(position).getIcon() == current_type)
								viewHolder.exTitle.setTextColor(getColor(current_type));
							else
								viewHolder.exTitle.setTextColor(Color.parseColor("#4f4f4f"));

						else
							viewHolder.exTitle.setTextColor(Color.parseColor("#4f4f4f"));
						viewHolder.rvExpanded.setTag(viewHolder);
						viewHolder.rvExpanded.setOnTouchListener(this);
						viewHolder.rvExpanded.setOnClickListener(this);

					}
					// Listeners go on rvDrawer for every non-header row, even when it is hidden;
					// the tag lets onTouch and onClick find this holder.
					viewHolder.rvDrawer.setTag(viewHolder);
					viewHolder.rvDrawer.setOnTouchListener(this);
					viewHolder.rvDrawer.setOnClickListener(this);
				}
			}
		}
	}

	@Override
	public DrawerListHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
		// One layout serves every row; binding decides which of its parts is visible.
		View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.drawer_list_item, viewGroup, false);
		view.setTag(viewType);
		return new DrawerListHolder(view);
	}

	/**
	 * Looks up each sub-view of the shared row layout once per inflated row, so binding can switch
	 * between the three layouts without searching again.
	 */
	public static class DrawerListHolder extends RecyclerView.ViewHolder {
		protected TextView txtTitle, exTitle, Name, examName;
		protected ImageView ivIcon, ivuppermenu, ivDrop, ivDropList;
		protected CircularImageView civProfile;
		protected RelativeLayout rvDrawer, rvUpper, rvExpanded;

		public DrawerListHolder(View itemView) {
			super(itemView);
			this.txtTitle = (TextView) itemView.findViewById(R.id.title);
			this.exTitle = (TextView) itemView.findViewById(R.id.ex_title);
			this.Name = (TextView) itemView.findViewById(R.id.Name);
			this.examName = (TextView) itemView.findViewById(R.id.exam_name);
			this.rvDrawer = (RelativeLayout) itemView.findViewById(R.id.rv_Drawer);
			this.rvUpper = (RelativeLayout) itemView.findViewById(R.id.upper_menu);
			this.ivuppermenu = (ImageView) itemView.findViewById(R.id.ivupper_menu);
			this.rvExpanded = (RelativeLayout) itemView.findViewById(R.id.rv_Expanded);
			this.civProfile = (CircularImageView) itemView.findViewById(R.id.profilepic);
			this.ivDrop = (ImageView) itemView.findViewById(R.id.iv_drop);
			this.ivDropList = (ImageView) itemView.findViewById(R.id.iv_drop_list);
			this.ivIcon = (ImageView) itemView.findViewById(R.id.iv_icon);

		}
	}
}

/*
 * Backs a list of agenda sessions with a filtered copy of the data, building every row from
 * scratch: a time range, a title, text with user variables filled in, a calendar toggle icon, and
 * a nested list of linked objects that open the matching screen when tapped. The calendar icon's
 * tag holds the string resource id of the plus or minus glyph. getView sets it from a background
 * count on my_agenda_view for logged-in users, or from a device calendar lookup for guests.
 * handleCalendar reads that tag to decide whether to add or remove the session, in the device
 * calendar through CalendarUtils and, for logged-in users, on the server and in the local
 * my-agenda copy using background threads. getFilter matches the search text against title and
 * text, ignoring accents and case, and refills the filtered list.
 */
package com.raltalix.digivents.ui.adapters;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.text.Html;
import android.text.format.DateFormat;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.raltalix.digivents.CalendarUtils;
import com.raltalix.digivents.Digivents;
import com.raltalix.digivents.R;
import com.raltalix.digivents.ThemeSettings;
import com.raltalix.digivents.Utility;
import com.raltalix.digivents.activities.AgendaActivity;
import com.raltalix.digivents.activities.HtmlActivity;
import com.raltalix.digivents.activities.LoginActivity;
import com.raltalix.digivents.activities.MediaActivity;
import com.raltalix.digivents.activities.OggettoActivity;
import com.raltalix.digivents.activities.SigninActivity;
import com.raltalix.digivents.application.services.ServiceFactory;
import com.raltalix.digivents.application.services.ServiceResponse;
import com.raltalix.digivents.domain.models.Appuntamento;
import com.raltalix.digivents.domain.models.DigiventsQuery;
import com.raltalix.digivents.domain.models.DigiventsQueryResult;
import com.raltalix.digivents.domain.models.EvtUser;
import com.raltalix.digivents.domain.models.EvtUserAgenda;
import com.raltalix.digivents.domain.models.MyAgendaView;
import com.raltalix.digivents.domain.models.TipoOggetto;
import com.raltalix.digivents.synchro.IoUtils;
import com.raltalix.digivents.synchro.PositionPreserveMap;
import com.raltalix.digivents.ui.components.DigiventsQueryCallback;
import com.raltalix.digivents.ui.components.fontawesome.TextAwesome;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import retrofit2.Call;

public class AgendaListContentAdapter extends ArrayAdapter<Appuntamento> {

	private Digivents digivents;
	/**
	 * Full unfiltered list that the filter searches; the filter's empty-constraint case returns
	 * this same list object.
	 */
	private List<Appuntamento> data;
	/**
	 * Rows currently shown; getCount and getItem read only this list.
	 */
	private List<Appuntamento> filtered;
	private int layoutId;
	private AgendaActivity act;

	/**
	 * Maps a position to its built row; a row is stored only when error is still false at the end
	 * of getView.
	 */
	private SparseArray<View> views;
	/**
	 * Reset to false at the start of each getView and set to true by a background image load that
	 * throws.
	 */
	private boolean error;
	private LayoutInflater inflater;
	/**
	 * Device locale time format used for the start and end labels.
	 */
	private SimpleDateFormat timeFormat;
	/**
	 * Used to post work back to the thread that owns it, from touch listeners and from the
	 * background image loader.
	 */
	private Handler handler;
	/**
	 * Full user record, read once here and used to replace [[...]] placeholders in session text.
	 */
	private EvtUser evtUser;

	public AgendaListContentAdapter(Digivents context, int layoutId, List<Appuntamento> data, AgendaActivity act, Handler handler) {
		// The list is not passed to the base ArrayAdapter, so its own store stays empty; counts
		// and items come from the overridden getCount and getItem.
		super(context, layoutId);

		this.digivents = context;
		this.data = data;
		this.filtered = new ArrayList<>();
		// filtered starts as a copy of every session, so the list shows everything until a filter
		// runs.
		this.filtered.addAll(data);
		this.layoutId = layoutId;
		this.act = act;
		this.handler = handler;

		this.views = new SparseArray<View>();
		this.inflater = LayoutInflater.from(context);

		this.timeFormat = (SimpleDateFormat) DateFormat.getTimeFormat(context);

		this.evtUser = context.getApplicationData().USER_FULL();
	}

	/**
	 * Formats the times with the device's default zone and parses that wall-clock text in the
	 * event's IANA zone, as findSessionInCalendar does, so the entry is found again.
	 */
	private void addSessionToDeviceCalendar(Appuntamento a, String title) throws Exception {
		Date fineEvento = a.getDataOraFine().getTime();
		Date inizioEvento = a.getDataOra().getTime();


		// Without a time zone set, the formatter uses the device default, so format yields the
		// wall-clock text as seen on the device.
		SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");

		String inizioOraLocale = fmt.format(inizioEvento);
		String fineOraLocale = fmt.format(fineEvento);
		fmt.setTimeZone(TimeZone.getTimeZone(digivents.getApplicationData().evento().getTimeZoneIANADefault()));

		// For example, a start that shows as 10:00 on the device becomes the text "...T10:00:00",
		// and parsing it in the event zone gives 10:00 in that zone.
		Date inizio = fmt.parse(inizioOraLocale);
		Date fine = fmt.parse(fineOraLocale);

		Calendar calEnd = Calendar.getInstance();
		calEnd.setTime(fine);
		// An end in year 2000 or earlier counts as no end; the end becomes start plus 5 minutes,
		// so a 09:30 start ends at 09:35.
		if (fine == null || calEnd.get(Calendar.YEAR) <= 2000) {
			calEnd.setTime(inizio);
			calEnd.add(Calendar.MINUTE, 5);
			fine = calEnd.getTime();
		}

		long tempoFine = fine.getTime();
		long tempoInizio = inizio.getTime();

		// Null text becomes empty so Html.fromHtml always gets a string.
		String testo = a.getTesto() == null ? "" : a.getTesto();

		// Start and end are passed as epoch milliseconds along with the event's time zone. A
		// result greater than zero counts as success and is the only case that shows the toast.
		long res = CalendarUtils.pushAppointmentsToCalender(act, title, Html.fromHtml(testo).toString(), "", 1, tempoInizio, tempoFine,
				false, false, fmt.getTimeZone());

		if (res > 0) Utility.showToast(act, title + " " + act.getString(R.string.added_to_calendar));
	}

	/**
	 * Looks the entry up by start time and deletes it only when an id greater than zero comes
	 * back; otherwise nothing happens and no toast is shown.
	 */
	private void removeSessionFromDeviceCalendar(Appuntamento a, String title) throws Exception {
		long result = findSessionInCalendar(a);
		if (result > 0) {

			CalendarUtils.deleteCalendarEntry(act, result);
			Utility.showToast(act, title + " " + act.getString(R.string.removed_from_calendar));
		}
	}

	/**
	 * Converts the start exactly as addSessionToDeviceCalendar does, so it searches the same
	 * instant that was written; callers treat a result greater than zero as an existing entry id.
	 */
	private long findSessionInCalendar(Appuntamento a) throws Exception {
		Date startDate = a.getDataOra().getTime();

		SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");

		String inizioOraLocale = fmt.format(startDate);

		fmt.setTimeZone(TimeZone.getTimeZone(digivents.getApplicationData().evento().getTimeZoneIANADefault()));

		Date ora = fmt.parse(inizioOraLocale);

		return CalendarUtils.findEventInCalendarByStartDate(act, ora.getTime());
	}

	/**
	 * Inflates a new row on every call without reusing convertView, so nested object rows are
	 * never added twice to a recycled view. Any exception while building returns an empty View
	 * instead of the row.
	 */
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {

		error = false;

		final View result = inflater.inflate(layoutId, parent, false);
		try {
			final Appuntamento a = getItem(position);

			TextView ora = (TextView) result.findViewById(R.id.tvOraAgenda);
			TextView oraFine = (TextView) result.findViewById(R.id.tvOraFineAgenda);
			// When times are hidden, both time views keep their layout text; the combined-text
			// check below hides the whole time row if that text is empty.
			if (a.isMostraOra()) {

				ora.setText(timeFormat.format(a.getDataOra().getTime()));
				ora.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);

				// The end time is shown only when it is strictly after the start; an equal or
				// earlier end hides the end view.
				if (a.getDataOraFine().after(a.getDataOra())) {
					oraFine.setText(" - " + timeFormat.format(a.getDataOraFine().getTime()));
					oraFine.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
				} else
					oraFine.setVisibility(View.GONE);
			}

			TextView titolo = (TextView) result.findViewById(R.id.tvTitoloAgenda);
			if (a.getTitolo() != null && a.getTitolo().trim().length() > 0) {
				titolo.setText(a.getTitolo());
				titolo.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
			}
			else
				titolo.setVisibility(View.GONE);

			TextView testo = (TextView) result.findViewById(R.id.tvTestoAgenda);
			if (a.getTesto() != null && a.getTesto().trim().length() > 0) {
				String descrizione = Html.fromHtml(a.getTesto()).toString();
				// Removes this exact font import text, which can remain in the plain text after
				// HTML conversion.
				descrizione = descrizione.replace("@import url('https://fonts.googleapis.com/css?family=Ubuntu');", "");

				// Substitution is attempted only when both an opening and a closing double bracket
				// appear somewhere in the text.
				if (descrizione.contains("[[") && descrizione.contains("]]"))
					descrizione = Utility.replaceUserVars(getContext(), evtUser, descrizione);

				testo.setText(descrizione);
				testo.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
			}
			else
				testo.setVisibility(View.GONE);

			LinearLayout lo = (LinearLayout) result.findViewById(R.id.layout_ora_agenda);

			// Start and end text are trimmed and joined; if both are empty, the whole time layout
			// is hidden.
			String oraString = ora.getText().toString().trim() + oraFine.getText().toString().trim();
			if (oraString.isEmpty())
				lo.setVisibility(View.GONE);

			final TextAwesome calendarIcon = (TextAwesome) result.findViewById(R.id.ivEventoCalendario);

			if (a.isMostraOra()) {

                // A logged-in user's state comes from the server view. The count arrives as a
                // double and is rounded, so 1.0 gives 1 and the minus icon. The icon becomes
                // visible only when the query answers, and it is hidden on error.
                if (digivents.getApplicationData().ID_USER() > 0) {
                    DigiventsQuery query = new DigiventsQuery(digivents);
                    query.setFields("count(*) as count");
                    query.setTable("my_agenda_view");
                    query.setWhere("id_object = " + a.getId() + " and id_evt_user = " + digivents.getApplicationData().ID_USER());

                    query.executeInBackground(new DigiventsQueryCallback() {
                        @Override
                        public void onComplete(DigiventsQueryResult res) {
                            // An empty result counts as zero, which means not in the agenda.
                            long count = res.size() > 0 ? Math.round((double) res.get(0).get("count")) : 0;

                            if (count > 0) {
                                calendarIcon.setText(R.string.fa_calendar_minus_o);
                                calendarIcon.setTag(R.string.fa_calendar_minus_o);
                            }
                            else {
                                calendarIcon.setText(R.string.fa_calendar_plus_o);
                                calendarIcon.setTag(R.string.fa_calendar_plus_o);
                            }

                            calendarIcon.setVisibility(View.VISIBLE);
                        }

                        @Override
                        public void onError(Exception ex) {
                            calendarIcon.setVisibility(View.GONE);
                        }
                    });
                }
                else {
                    // A guest's state comes from a synchronous device calendar lookup. If that
                    // throws, the exception is printed and the icon keeps its layout state.
                    try {
                        long count = findSessionInCalendar(a);
                        if (count > 0) {
                            calendarIcon.setText(R.string.fa_calendar_minus_o);
                            calendarIcon.setTag(R.string.fa_calendar_minus_o);
                        } else {
                            calendarIcon.setText(R.string.fa_calendar_plus_o);
                            calendarIcon.setTag(R.string.fa_calendar_plus_o);
                        }

                        calendarIcon.setVisibility(View.VISIBLE);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
			}
			else
				calendarIcon.setVisibility(View.GONE);

			// Only ACTION_UP runs handleCalendar and consumes the event. Other actions return
			// false and fall through to the view's own handling, and being clickable makes the
			// view claim the gesture so the UP still arrives.
			calendarIcon.setClickable(true);
			calendarIcon.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					if (MotionEvent.ACTION_UP == event.getAction())
						handleCalendar(calendarIcon, a);
					else {
						return false;
					}

					return true;
				}
			});

			// Each non-null object map gets its own inflated sub-row inside llOggettiAgenda. Its
			// "Id" value must be a Long for the cast below.
			List<Map<String, Object>> oggetti = a.getOggetti();
			LinearLayout rlElenco = (LinearLayout) result.findViewById(R.id.llOggettiAgenda);
			if (oggetti.isEmpty()) {
				rlElenco.setVisibility(View.GONE);
			}
			else {
				for (Map<String, Object> oggetto : oggetti) {
					if (oggetto == null)
						continue;

					final long id = (Long) oggetto.get("Id");

					final View rlOggetto = inflater.inflate(R.layout.com_raltalix_oggetto_agenda, parent, false);
					final Drawable gdCellaFinal;
					// Event id 833 gets a white gradient background; every other event uses the
					// dark cell drawable.
					if (digivents.getApplicationData().ID_EVENTO() == 833)
						gdCellaFinal = ThemeSettings.getGradientDrawable(digivents, Color.parseColor("#ffffff"));
					else
						gdCellaFinal = ThemeSettings.Cell.getBackgroundDrawableDark(digivents);

					rlOggetto.setBackground(gdCellaFinal);
					rlElenco.addView(rlOggetto);

					// Padding is 5 density units and the vertical margin is 2.5. For example,
					// density 2 gives 10 px of padding and 5 px of margin.
					int padding = Math.round(Utility.getDensity(act) * 5);
					int margin = Math.round(Utility.getDensity(act) * 2.5f);
					LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) rlOggetto.getLayoutParams();
					params.setMargins(0, margin, 0, margin);
					rlOggetto.setLayoutParams(params);
					rlOggetto.setPadding(padding, padding, padding, padding);

					final Map<String, Object> objKeySet = oggetto;

					// On ACTION_UP the background is cleared as press feedback, and the navigation
					// is posted to the handler, which first restores the background. ACTION_CANCEL
					// is consumed with no action, ACTION_MOVE returns false, and any other action
					// such as DOWN returns true so later events keep arriving.
					rlOggetto.setOnTouchListener(new View.OnTouchListener() {

						@Override
						public boolean onTouch(View v, MotionEvent event) {

							if (MotionEvent.ACTION_UP == event.getAction() || MotionEvent.ACTION_CANCEL == event.getAction()) {
								if (MotionEvent.ACTION_UP == event.getAction()) {

									rlOggetto.setBackground(null);

									handler.post(new Runnable() {

										@Override
										public void run() {
											rlOggetto.setBackground(gdCellaFinal);

											Intent intent = null;
											TipoOggetto tipoOggetto = null;

											// The object's type is looked up from its
											// IdTipoOggetto value when that key is present.
											if (objKeySet.containsKey("IdTipoOggetto")) {
												String sId = objKeySet.get("IdTipoOggetto").toString();
												long idTipo = Long.parseLong(sId);
												tipoOggetto = digivents.getApplicationData().findTipoOggetto(idTipo);
											}

											// With no type or no tag, aperturaDiretta gets the
											// full object first; OggettoActivity opens only when
											// it returns false.
											if (tipoOggetto == null || tipoOggetto.getTag() == null) {
												Map<String, Object> oggetto = digivents.getApplicationData().findOggetto(id);
												if (!Utility.aperturaDiretta(act, tipoOggetto, oggetto)) {
													intent = new Intent(rlOggetto.getContext(), OggettoActivity.class);
													intent.putExtra("IdOggetto", id);
												}
											}
											else if ((tipoOggetto.getTag().equalsIgnoreCase("SURVEY") || tipoOggetto.getTag().equalsIgnoreCase("SEND_QUESTIONS") || tipoOggetto.getTag().equalsIgnoreCase("BOOKING_SESSION") || tipoOggetto.getTag().equalsIgnoreCase("INSTANT_POLL") || tipoOggetto.getTag().equalsIgnoreCase("MODULO WEB")) && objKeySet.containsKey("Url")) {
												//se è un questionario, un media, o una prenotazione, vogliamo una webview all'interno del nostro browser
												if (tipoOggetto.isRichiedeLogin() && digivents.getApplicationData().ID_USER() <= 0) {
													// LoginActivity is used only when QR login, social
													// login and new-user sign-up are all disabled;
													// otherwise SigninActivity is used. Either way,
													// clazz names HtmlActivity as the screen to open
													// afterwards.
													if (!digivents.getConfigConstants().USE_QRCODE_LOGIN && !digivents.getConfigConstants().USE_SOCIAL_LOGIN && !digivents.getConfigConstants().ALLOW_NEW_USER)
														intent = new Intent(getContext(), LoginActivity.class);
													else
														intent = new Intent(getContext(), SigninActivity.class);
													intent.putExtra("clazz", HtmlActivity.class.getName());
												}
												else
													intent = new Intent(rlOggetto.getContext(), HtmlActivity.class);

												intent.putExtra("url", objKeySet.get("Url").toString());
												intent.putExtra("TOOLBAR_POSITION", Utility.getHtmlToolbarPositionFromObjKeySet(objKeySet));
												intent.putExtra("BACK_BUTTON_VISIBLE", Utility.getBackButtonVisibleFromObjKeySet(objKeySet));
												intent.putExtra("MOSTRA_HEADER", tipoOggetto.isMostraHeader());
												// The HTML toolbar is hidden for the four
												// interactive tags but not for MODULO WEB.
												boolean webview = tipoOggetto.getTag().equalsIgnoreCase("SURVEY") || tipoOggetto.getTag().equalsIgnoreCase("SEND_QUESTIONS") || tipoOggetto.getTag().equalsIgnoreCase("BOOKING_SESSION") || tipoOggetto.getTag().equalsIgnoreCase("INSTANT_POLL");
												intent.putExtra("HIDE_HTML_TOOLBAR", webview);

											}
											else if ("Repository".equalsIgnoreCase(tipoOggetto.getTipoBaseTipoOggetto())) {
												intent = new Intent(act, MediaActivity.class);
												intent.putExtra(MediaActivity.TITOLO, tipoOggetto.getNomeTipoOggetto());
												// A plain repository opens the media browser at the
												// root, with parent id 0.
												intent.putExtra(MediaActivity.ID_PARENT, 0l);
											}
											else if ("Link Repository".equalsIgnoreCase(tipoOggetto.getTipoBaseTipoOggetto())) {
												intent = new Intent(act, MediaActivity.class);

												String mediaPath = "";
												// The folder path is taken from the type's first
												// object, trying three key names in order; it stays
												// empty if none is set.
												if (tipoOggetto.getOggetti().get(0).get("Link Cartella") != null)
													mediaPath = (String) tipoOggetto.getOggetti().get(0).get("Link Cartella");
												else if (tipoOggetto.getOggetti().get(0).get("Folder Link") != null)
													mediaPath = (String) tipoOggetto.getOggetti().get(0).get("Folder Link");
												else if (tipoOggetto.getOggetti().get(0).get("Link Carpeta") != null)
													mediaPath = (String) tipoOggetto.getOggetti().get(0).get("Link Carpeta");

												intent.putExtra("_MEDIA_PATH_", mediaPath);
											}
											else {
												intent = new Intent(rlOggetto.getContext(), OggettoActivity.class);
												intent.putExtra("IdOggetto", id);
											}

											// intent is null only when aperturaDiretta has already
											// handled the tap.
											if (intent != null)
												act.startActivity(intent);
										}
									});
								}

								return true;
							} else if (MotionEvent.ACTION_MOVE == event.getAction()) {
								return false;
							}
							return true;
						}
					});

					// Keys that have a "@@titolo" companion are inserted first, then the remaining
					// keys. For example, keys Luogo, Nome and Nome@@titolo are inserted as Nome,
					// Luogo, Nome@@titolo.
					final Map<String, Object> orderedObjKeySet = new PositionPreserveMap<String, Object>();
					for (String key : objKeySet.keySet()) {
						if (objKeySet.containsKey(key + "@@titolo")) {
							orderedObjKeySet.put(key, objKeySet.get(key));
						}
					}

					for (String key : objKeySet.keySet()) {
						if (!orderedObjKeySet.containsKey(key)) {
							orderedObjKeySet.put(key, objKeySet.get(key));
						}
					}

					LinearLayout llDinamicRow = (LinearLayout) rlOggetto.findViewById(R.id.llDynamicRow);
					final ImageView ivDinamicRow = (ImageView) rlOggetto.findViewById(R.id.ivDinamicRow);
					// The image view starts hidden and is shown only when a field of type IMMAGINE
					// is found.
					ivDinamicRow.setVisibility(View.GONE);

                    TipoOggetto tipoOggettoRow = null;

                    if (orderedObjKeySet.containsKey("IdTipoOggetto")) {
                        String sId = orderedObjKeySet.get("IdTipoOggetto").toString();
                        long idTipo = Long.parseLong(sId);
                        tipoOggettoRow = digivents.getApplicationData().findTipoOggetto(idTipo);
                    }

                    // If the type has a tag and the object has any folder-link key, the row shows
                    // only the type's name as its title.
                    String nomeCartella = "";
                    if (tipoOggettoRow != null && tipoOggettoRow.getTag() != null)
                        for (String key : orderedObjKeySet.keySet()) {
                            if ("Link Cartella".equalsIgnoreCase(key) || "Folder Link".equalsIgnoreCase(key) ||
                                    "Link Carpeta".equalsIgnoreCase(key)) {
                                nomeCartella = tipoOggettoRow.getNomeTipoOggetto();
                                break;
                            }
                        }

                    if (!nomeCartella.isEmpty()) {
                        TextView tt = new TextView(result.getContext());
                        LinearLayout.LayoutParams ll = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                                LinearLayout.LayoutParams.WRAP_CONTENT);
                        ll.gravity = Gravity.CENTER_VERTICAL;
                        ll.rightMargin = (int) (5.0 * Utility.getDensity(null));
                        tt.setLayoutParams(ll);
                        tt.setText(nomeCartella);
                        tt.setTextAppearance(result.getContext(), R.style.FontTextLista);
                        LinearLayout llDynamic = (LinearLayout) rlOggetto.findViewById(R.id.llDynamicRowTitle);
                        llDynamic.addView(tt);
                    } else {
                        // This branch needs an IdTipoOggetto key that resolves to a known type,
                        // because its tag and name are read directly.
                        long idTipo = Long.parseLong(orderedObjKeySet.get("IdTipoOggetto").toString());
                        TipoOggetto typeOggetto = digivents.getApplicationData().findTipoOggetto(idTipo);

                        // For the four interactive tags, the row shows only the type's name as its
                        // title.
                        boolean isRichiestaApprovazione = "SURVEY".equalsIgnoreCase(typeOggetto.getTag())
                                || "SEND_QUESTIONS".equalsIgnoreCase(typeOggetto.getTag())
                                || "BOOKING_SESSION".equalsIgnoreCase(typeOggetto.getTag())
                                || "INSTANT_POLL".equalsIgnoreCase(typeOggetto.getTag());

                        if (isRichiestaApprovazione) {
                            // Layout params are set only when the row has none; the same check
                            // below keeps that single setup.
                            if (llDinamicRow.getLayoutParams() == null) {
                                RelativeLayout.LayoutParams params2 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                                        RelativeLayout.LayoutParams.WRAP_CONTENT);
                                llDinamicRow.setGravity(Gravity.CENTER_VERTICAL);
                                params2.addRule(RelativeLayout.CENTER_VERTICAL);
                                llDinamicRow.setLayoutParams(params2);
                            }

                            TextView tt = new TextView(result.getContext());
                            LinearLayout.LayoutParams ll = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                                    LinearLayout.LayoutParams.WRAP_CONTENT);
                            ll.gravity = Gravity.CENTER_VERTICAL;
                            ll.rightMargin = (int) (5.0 * Utility.getDensity(null));
                            tt.setLayoutParams(ll);
                            tt.setText(typeOggetto.getNomeTipoOggetto());
                            tt.setTextAppearance(result.getContext(), R.style.FontTextLista);
                            LinearLayout llDynamic = (LinearLayout) rlOggetto.findViewById(R.id.llDynamicRowTitle);
                            llDynamic.addView(tt);
                        } else
                            //se è un gruppo
                            if (tipoOggettoRow.getTipoBaseTipoOggetto().equalsIgnoreCase("group")) {
                                TextView tt = new TextView(result.getContext());
                                LinearLayout.LayoutParams ll = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                                        LinearLayout.LayoutParams.WRAP_CONTENT);
                                ll.gravity = Gravity.CENTER_VERTICAL;
                                ll.rightMargin = (int) (5.0 * Utility.getDensity(null));
                                tt.setLayoutParams(ll);
                                tt.setText(tipoOggettoRow.getLabel());
                                tt.setTextAppearance(result.getContext(), R.style.FontTextLista);
                                LinearLayout llDynamic = (LinearLayout) rlOggetto.findViewById(R.id.llDynamicRowTitle);
                                llDynamic.addView(tt);
                            }
                            else {
                                // A key is shown only if it is not Id and does not contain
                                // IdTipoOggetto or "@@", has no "@@invisible" companion, and has a
                                // "@@preview" companion. For example, Nome with Nome@@preview and
                                // Nome@@titolo becomes a title, and Luogo with only Luogo@@preview
                                // becomes a subtitle.
                                for (final String key : orderedObjKeySet.keySet()) {
                                    if ((key.equals("Id") || key.contains("IdTipoOggetto"))
                                            || key.contains("@@")
                                            || orderedObjKeySet.keySet().contains(key + "@@invisible")
                                            || !orderedObjKeySet.keySet().contains(key + "@@preview"))
                                        continue;
                                    else {
                                        if (llDinamicRow.getLayoutParams() == null) {
                                            RelativeLayout.LayoutParams params2 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                                                    RelativeLayout.LayoutParams.WRAP_CONTENT);
                                            llDinamicRow.setGravity(Gravity.CENTER_VERTICAL);
                                            params2.addRule(RelativeLayout.CENTER_VERTICAL);
                                            llDinamicRow.setLayoutParams(params2);
                                        }


                                        String tipo = (String) orderedObjKeySet.get(key + "@@type");

                                        // The image is built on a new thread and set through the
                                        // handler. Every image field targets the same ImageView,
                                        // so the last load to finish is the one shown. A failure
                                        // prints the error and sets error to true.
                                        if ("IMMAGINE".equalsIgnoreCase(tipo)) {
                                            ivDinamicRow.setVisibility(View.VISIBLE);

                                            new Thread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    try {
                                                        final Drawable drw = Utility.createDrawable(digivents, orderedObjKeySet.get(key).toString(), 1);
                                                        handler.post(new Runnable() {
                                                            @Override
                                                            public void run() {
                                                                ivDinamicRow.setImageDrawable(drw);
                                                            }
                                                        });
                                                    } catch (Throwable e) {
                                                        e.printStackTrace();
                                                        System.gc();
                                                        error = true;
                                                    }

                                                }
                                            }).start();
                                        } else {
                                            TextView tt = new TextView(result.getContext());
                                            LinearLayout.LayoutParams ll = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                                                    LinearLayout.LayoutParams.WRAP_CONTENT);
                                            ll.gravity = Gravity.CENTER_VERTICAL;
                                            ll.rightMargin = (int) (5.0 * Utility.getDensity(null));
                                            tt.setLayoutParams(ll);
                                            String testoLabel = orderedObjKeySet.get(key).toString();
                                            // A value containing "@" is replaced by the type's
                                            // label, or by its type label when that is null or
                                            // empty.
                                            if (testoLabel.contains("@")) {
                                                testoLabel = typeOggetto.getLabel();

                                                if (testoLabel == null || testoLabel.isEmpty())
                                                    testoLabel = typeOggetto.getLabelTipoOggetto();
                                            }

                                            // For DATA fields, the value must be a Date; it is
                                            // shown in the device date format, replacing the text
                                            // set above.
                                            if ("DATA".equalsIgnoreCase(tipo)) {
                                                testoLabel = DateFormat.getDateFormat(result.getContext()).format((Date) orderedObjKeySet.get(key));
                                            }

                                            tt.setText(testoLabel);
                                            // A key with a "@@titolo" companion goes into the
                                            // title container with the list title style; any other
                                            // key goes into the subtitle container.
                                            if (orderedObjKeySet.containsKey(key + "@@titolo")) {
                                                tt.setTextAppearance(result.getContext(), R.style.FontTextLista);
                                                LinearLayout llDynamic = (LinearLayout) rlOggetto.findViewById(R.id.llDynamicRowTitle);
                                                llDynamic.addView(tt);
                                            } else {
                                                tt.setTextAppearance(result.getContext(), R.style.FontText);
                                                LinearLayout llDynamic = (LinearLayout) rlOggetto.findViewById(R.id.llDynamicRowSubtitle);
                                                llDynamic.addView(tt);
                                            }
                                        }
                                    }
                                }
                            }
                    }
                }
			}

			result.setBackground(ThemeSettings.Cell.getBackgroundDrawable(digivents));
			Utility.setViewGroupTextColor((ViewGroup) result, ThemeSettings.Cell.textColor(digivents));

			// The flag is checked once here, while image loads may still be running on their own
			// threads.
			if (!error) //aggiungerla solo se ha caricato tutto
				views.put(position, result);

			// Event id 302 hides both the calendar icon and the detail arrow.
			if (digivents.getApplicationData().ID_EVENTO() == 302) {
				calendarIcon.setVisibility(View.GONE);
				result.findViewById(R.id.ivFrecciaLista).setVisibility(View.GONE);
			}

			//guida eventi frecca se c'è la descrizione lunga
			String descrizioneTrimmata = null;
			// The arrow stays only when the detail's plain text, after trimming, is longer than 5
			// characters. For example, "<p>Ok</p>" gives "Ok", 2 characters, so the arrow is
			// hidden.
			if (a.getDettaglio() != null && Html.fromHtml(a.getDettaglio()).toString().trim().length() > 5) {
				descrizioneTrimmata = a.getDettaglio().trim();
			}
			if (descrizioneTrimmata == null) {
				result.findViewById(R.id.ivFrecciaLista).setVisibility(View.GONE);
			}

			//stile
			Utility.setViewGroupTextColor((ViewGroup) result, ThemeSettings.Cell.textColor(digivents));

			// Event-specific colors are applied after the general cell text color so they take
			// precedence.
			if (digivents.getApplicationData().ID_EVENTO() == 833)
				Utility.setViewGroupTextColor(rlElenco, Color.parseColor("#1f5d8f"));

			if (digivents.getApplicationData().ID_EVENTO() == 426)
				calendarIcon.setTextColor(Color.parseColor("#f15a2f"));
		} catch (Exception e) {
			e.printStackTrace();
			return new View(act);
		}

		return result;
	}

	/**
	 * The icon's tag chooses the action. On plus, the device calendar entry is offered only if
	 * none exists, and for a logged-in user whose session is not in the local agenda, it is added
	 * locally and then sent to the server. On minus, the removal described below runs. Any
	 * throwable is printed and ends the handling.
	 */
	private void handleCalendar(final TextAwesome calendarIcon, final Appuntamento a) {
		try {
			String titolo = a.getTitolo();
			// With no title, the plain text of the session's HTML text is used as the calendar
			// title.
			if (titolo == null || titolo.trim().length() == 0)
				titolo = Html.fromHtml(a.getTesto()).toString();

			// The tag is the Integer resource id that getView or an earlier tap stored.
			if (((int) calendarIcon.getTag()) == R.string.fa_calendar_plus_o) {
				if (findSessionInCalendar(a) <= 0) {
					final String titolo2 = titolo;
					new AlertDialog.Builder(act)
							.setTitle(R.string.app_name)
							.setMessage(R.string.add_event_device_calendar)
							.setCancelable(true)
							.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int whichButton) {
									// Permissions are checked with request code 1; if they are not
									// granted, nothing is added on this tap.
									if (Utility.checkPermissions(act, 1, "android.permission.READ_CALENDAR", "android.permission.WRITE_CALENDAR")) {

										try {
											addSessionToDeviceCalendar(a, titolo2);

											// The icon flips only if it is not already minus,
											// because the server branch below may have flipped it
											// first.
											if (((int) calendarIcon.getTag()) != R.string.fa_calendar_minus_o) {
												act.runOnUiThread(new Runnable() {
													@Override
													public void run() {
														calendarIcon.setText(R.string.fa_calendar_minus_o);
														calendarIcon.setTag(R.string.fa_calendar_minus_o);
													}
												});
											}
										} catch (Exception e) {
											e.printStackTrace();
										}

									}
								}
							})
							.setNegativeButton(android.R.string.no, null).show();
				}

				if (digivents.getApplicationData().ID_USER() > 0 && digivents.getApplicationData().findSessionInMyAgenda(a.getId()) == null) {
					MyAgendaView view = digivents.getApplicationData().addSessionToMyAgenda(a);

					// If the local add returns null or there is no network, no server call is made
					// and the icon stays unchanged, though the local entry may already exist.
					if (view != null && IoUtils.isNetworkConnected(getContext())) {
						final EvtUserAgenda evtUserAgenda = new EvtUserAgenda();
						evtUserAgenda.setIdAgenda(view.getIdObject());
						evtUserAgenda.setIdEvtUser(view.getIdUtente());
						evtUserAgenda.setIdTipoMyAgenda(view.getTypeMyAgenda());
						evtUserAgenda.setNote("");

						new Thread(new Runnable() {
							@Override
							public void run() {
								String authCookie = Utility.loadUserPreference(act, "AUTH_COOKIE");

								Call<EvtUserAgenda> call = ServiceFactory.getService().saveSessionToMyAgenda(authCookie, evtUserAgenda);
								try {
									// The response body is discarded; a network failure is only
									// printed, and the local entry stays in place.
									call.execute().body();
								} catch (IOException e) {
									e.printStackTrace();
								}
							}
						}).start();

						// The icon flips to minus right away, without waiting for the server's
						// answer.
						if (((int) calendarIcon.getTag()) != R.string.fa_calendar_minus_o) {
							act.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									calendarIcon.setText(R.string.fa_calendar_minus_o);
									calendarIcon.setTag(R.string.fa_calendar_minus_o);
								}
							});
						}
					}
				}

			} else if (((int) calendarIcon.getTag()) == R.string.fa_calendar_minus_o) {
				// The icon returns to plus if either the device entry or the server record was
				// removed. The server removal runs in the background, and the local copy is
				// dropped only after the server accepts the call.
				boolean modificato = false;
				if (findSessionInCalendar(a) > 0) {
					removeSessionFromDeviceCalendar(a, titolo);
					modificato = true;
				}

				// For any logged-in user the icon returns to plus at once, before the server
				// replies.
				if (digivents.getApplicationData().ID_USER() > 0) {
					final long sessionId = a.getId();

					new Thread(new Runnable() {
						@Override
						public void run() {
							String authCookie = Utility.loadUserPreference(act, "AUTH_COOKIE");

							Call<ServiceResponse<Object>> call = ServiceFactory.getService().removeSessionFromMyAgenda(authCookie, sessionId, digivents.getApplicationData().ID_USER());
							try {
								ServiceResponse<Object> res = call.execute().body();
								// The local copy is removed only when the server returns a
								// non-null body.
								if (res != null)
									digivents.getApplicationData().removeSessionFromMyAgenda(a.getId());
							} catch (IOException e) {
								e.printStackTrace();
							}
						}
					}).start();

					modificato = true;
				}

				if (modificato) {
					act.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							calendarIcon.setText(R.string.fa_calendar_plus_o);
							calendarIcon.setTag(R.string.fa_calendar_plus_o);
						}
					});
				}
			}
		}
		catch (Throwable t) {
			t.printStackTrace();
		}
	}

	@Override
	public int getCount() {
		// Reports only the filtered rows, so the base ArrayAdapter's own store does not affect the
		// list.
		return this.filtered.size();
	}

	@Override
	public Appuntamento getItem(int position) {
		return this.filtered.get(position);
	}

	@Override
	public Filter getFilter() {
		// Each call returns a new Filter working on data and filtered.
		return new Filter() {

			@SuppressWarnings("unchecked")
			@Override
			protected FilterResults performFiltering(CharSequence constraint) {


				Filter.FilterResults results = new Filter.FilterResults();
				// We implement here the filter logic
				if (constraint != null) {
					List<Appuntamento> clonedOriginalValues = new ArrayList<>();

					if (constraint.length() == 0) {
						clonedOriginalValues = data;
					} else {
						// Search text and fields are accent-stripped and lower-cased, so "cafe"
						// matches a title "Café Bar". A row matches on either its title or its
						// text.
						String nomePuntoClean = Utility.stripAccent(constraint.toString());
						for (Appuntamento a : data) {
							String name = Utility.stripAccent(a.getTitolo());
							String testo = Utility.stripAccent(a.getTesto());
							// compare the String in lower case
							if (name.toLowerCase().contains(nomePuntoClean.toLowerCase()) ||
									testo.toLowerCase().contains(nomePuntoClean.toLowerCase())) {
								clonedOriginalValues.add(a);
							}
						}
					}

					// set the Filtered result to return
					results.count = clonedOriginalValues.size();
					results.values = clonedOriginalValues;

				}
				return results;
			}

			@Override
			protected void publishResults(CharSequence constraint, FilterResults results) {
				// filtered is cleared first and refilled only from a non-empty result, so a null
				// or empty result leaves no rows. The base ArrayAdapter is also cleared before the
				// list is notified.
				List<Appuntamento> filteredArray = (List<Appuntamento>) results.values;
				filtered.clear();

				AgendaListContentAdapter.this.clear();
				if (filteredArray != null && filteredArray.size() > 0)
					filtered.addAll(filteredArray);
				AgendaListContentAdapter.this.notifyDataSetChanged();
			}
		};
	}
}

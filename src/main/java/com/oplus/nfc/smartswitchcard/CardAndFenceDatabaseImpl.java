/*
 * Stores NFC wallet cards and their geofences in a two-table SQLite database, reached through one
 * lazily created shared instance. Cards are kept per card type. compareAndNotifyChange compares a
 * fresh card list with the stored rows of that type and reports each modify, remove or add to the
 * location manager, with removals also sent to the real-time switch manager. It then deletes every
 * stored row of that type and inserts the new list. Fence rows link a fence id to a card aid, with
 * a centre, a radius and a status; the other methods read and update them by fence id or by aid,
 * and turn rows into Geofence objects. Each query method closes its cursor before it returns.
 */
package com.oplus.nfc.smartswitchcard;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.android.nfc.NfcApplication;
import com.oplus.nfc.smartswitchcard.AidSwitchManager.NfcCard;
import com.oplus.ocs.location.Geofence;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

/**
 * SQLite database helper which stores wallet cards and geofences.
 */
public class CardAndFenceDatabaseImpl extends SQLiteOpenHelper {
	private static final String DATABASE_NAME = "card_and_geofence.db";
	public static final String CARD_TABLE_NAME = "WalletCard";
	private static final String FENCE_TABLE_NAME = "GeoFence";
	private static final String KEY_CARD_AID = "card_aid";
	private static final String KEY_CARD_UID = "card_uid";
	private static final String KEY_CARD_TYPE = "card_type";
	private static final String KEY_CARD_DISPLAY_NAME = "display_name";
	private static final String KEY_FENCE_ID = "fence_id";
	private static final String KEY_CENTER_LATTITUDE = "center_lattitude";
	private static final String KEY_CENTER_LONGTITUDE = "center_longtitude";
	private static final String KEY_RADIUS = "radius";
	private static final String KEY_FENCE_STATUS = "fence_status";
	private static final String KEY_CARD_SAK = "sak";
        private static final String KEY_CARD_CITY_CODE = "cityCode";
	/**
	 * Created on the first getInstance call and reused after that; it is only assigned inside the
	 * static synchronized getInstance.
	 */
	private static CardAndFenceDatabaseImpl sInstance;
	private static final String TAG = CardAndFenceDatabaseImpl.class.getSimpleName();

	/**
	 * get instance of CardAndFenceDatabaseImpl.
	 *
	 */
	public static synchronized CardAndFenceDatabaseImpl getInstance() {
		if (sInstance == null) {
			// Built with the application context held by NfcApplication, so the helper does not
			// depend on any caller's context.
			sInstance = new CardAndFenceDatabaseImpl(NfcApplication.sNfcApplication);
		}
		return sInstance;
	}

	CardAndFenceDatabaseImpl(Context context) {
		// Schema version is 1 and onUpgrade leaves the tables untouched, so a higher version
		// number alone would keep the existing columns.
		super(context, DATABASE_NAME, null, 1);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// Card rows are keyed by aid across all card types, so one aid can be stored only once
		// even under different types; every column, sak and cityCode included, is text.
		db.execSQL(String.format(
				"create table if not exists %s(%s text primary key not null, %s text, %s text, %s text, %s text, %s text)",
				CARD_TABLE_NAME, KEY_CARD_AID, KEY_CARD_UID, KEY_CARD_TYPE, KEY_CARD_DISPLAY_NAME, KEY_CARD_SAK, KEY_CARD_CITY_CODE));
		// Fence rows are keyed by fence id, and card_aid is a plain text column, so one aid can
		// own many fences (see getGeoFenceIdsByAid).
		db.execSQL(String.format(
				"create table if not exists %s(%s text primary key not null, %s text, %s double, %s double, %s float, %s int)",
				FENCE_TABLE_NAME, KEY_FENCE_ID, KEY_CARD_AID, KEY_CENTER_LATTITUDE, KEY_CENTER_LONGTITUDE, KEY_RADIUS,
				KEY_FENCE_STATUS));
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

	}

	/**
	 * add cards to table.
	 *
	 * @param cardList cards we want add to
	 */
	private void addCardsToTable(List<NfcCard> cardList) {
		if (!cardList.isEmpty()) {
			// Each card is inserted on its own through saveCard.
			cardList.forEach(this::saveCard);
		}
	}

	/**
	 * compare current cards with local card profiles.
	 *
	 * @param newCardList current cards
	 * @param cardType card type
	 */
	public boolean compareAndNotifyChange(List<NfcCard> newCardList, String cardType) {
		// newAidList keeps the same order as newCardList, so newAidList.indexOf(aid) gives the
		// matching card; if an aid appears twice, only its first card is used.
		final List<String> newAidList = newCardList.stream().map(NfcCard::getAid).collect(Collectors.toList());
		// Starts with every new aid and loses each aid found in the table; whatever is left after
		// the scan is a card that was added.
		List<String> leftOverAidList = new ArrayList<>(newAidList);
		String query = "select * from " + CARD_TABLE_NAME + " where " + KEY_CARD_TYPE + " = ?";
		String[] selectionArgs = {String.valueOf(cardType)};
		Cursor queryCursor = this.getReadableDatabase().rawQuery(query, selectionArgs);
		boolean changed = false;
		if (queryCursor != null) {
			//move to first row
			queryCursor.moveToFirst();
			while (!queryCursor.isAfterLast()) {
				String aid = queryCursor.getString(queryCursor.getColumnIndex(KEY_CARD_AID));
				String uid = queryCursor.getString(queryCursor.getColumnIndex(KEY_CARD_UID));
				String type = queryCursor.getString(queryCursor.getColumnIndex(KEY_CARD_TYPE));
				String displayName = queryCursor.getString(queryCursor.getColumnIndex(KEY_CARD_DISPLAY_NAME));
				String sak = queryCursor.getString(queryCursor.getColumnIndex(KEY_CARD_SAK));
				// cityCode is not read here, so the stored card is rebuilt without it before the
				// comparison.
				NfcCard cardFromDb = new NfcCard(aid, uid, type, displayName, sak);
				if (leftOverAidList.contains(aid)) {
					NfcCard cardCurrent = newCardList.get(newAidList.indexOf(aid));
					//compare card status
					if (!cardCurrent.equals(cardFromDb)) {
						Log.i(TAG, "CARD MODIFY :");
						Log.i(TAG, "modify before is : " + cardFromDb);
						Log.i(TAG, "modify after is : " + cardCurrent);
						//card status has modify, notify it to fence
						OplusLocationManager.getInstance().notifyCardChange(cardCurrent, 2);
						changed = true;
					}
				} else {
					// card from db not in card list, card has remove
					Log.i(TAG, "CARD REMOVE :" + cardFromDb);
					//notify card remove to fence
					OplusLocationManager.getInstance().notifyCardChange(cardFromDb, 1);
					//notify cardchange to SwipeInfo
					RealTimeSwitchCardManager.getInstance().notifyCardChange(cardFromDb, 1);
					changed = true;
				}
				// remove card from leftovers
				leftOverAidList.remove(aid);
				queryCursor.moveToNext();
			}
			queryCursor.close();
		}
		//left over cards has not in database, new card has add, notify it to fence
		if (leftOverAidList.size() > 0) {
			leftOverAidList.forEach(aid -> {
				NfcCard cardCurrent = newCardList.get(newAidList.indexOf(aid));
				Log.i(TAG, "CARD ADD :" + cardCurrent);
				OplusLocationManager.getInstance().notifyCardChange(cardCurrent, 0);
			});
			changed = true;
		}
		// Runs even when nothing changed, so every row of this type is rewritten on each call.
		refreshCardTypeList(newCardList, cardType);
		return changed;
	}

	/**
	 * get all cards from table.
	 *
	 * @param cardType card type
	 * @return all cards
	 */
	public CopyOnWriteArrayList<NfcCard> getCardsFromTable(String cardType) {
		// An empty list is returned when no row has this type.
		CopyOnWriteArrayList<NfcCard> cardList = new CopyOnWriteArrayList<>();
		String query = "select * from " + CARD_TABLE_NAME + " where " + KEY_CARD_TYPE + " = ?";
		String[] selectionArgs = {String.valueOf(cardType)};
		Cursor queryCursor = this.getReadableDatabase().rawQuery(query, selectionArgs);
		if (queryCursor != null) {
			//move to first row
			queryCursor.moveToFirst();
			while (!queryCursor.isAfterLast()) {
				NfcCard card;
				String aid = queryCursor.getString(queryCursor.getColumnIndex(KEY_CARD_AID));
				String uid = queryCursor.getString(queryCursor.getColumnIndex(KEY_CARD_UID));
				String type = queryCursor.getString(queryCursor.getColumnIndex(KEY_CARD_TYPE));
				String displayName = queryCursor.getString(queryCursor.getColumnIndex(KEY_CARD_DISPLAY_NAME));
				String sak = queryCursor.getString(queryCursor.getColumnIndex(KEY_CARD_SAK));
			       // cityCode is read only for the "buscard" type; other types use the constructor
			       // without it.
			       if (cardType.equals("buscard")) {
				       String cityCode = queryCursor.getString(queryCursor.getColumnIndex(KEY_CARD_CITY_CODE));
				       card = new NfcCard(aid, uid, type, displayName, sak, cityCode);
			       } else {
				       card = new NfcCard(aid, uid, type, displayName, sak);
			       }
				Log.i(TAG, "getCardsFromTable = " + card);
				cardList.add(card);
				queryCursor.moveToNext();
			}
			queryCursor.close();
		}
		return cardList;
	}

	/**
	 * fresh card list of specify type.
	 *
	 * @param cards list of card of specify type
	 */
	private void refreshCardTypeList(List<NfcCard> cards, String cardType) {
		//remove cards of this kind
		this.getWritableDatabase().execSQL(
				"delete from " + CARD_TABLE_NAME + " where " + KEY_CARD_TYPE + " = ?", new Object[] {cardType});
		//add new card
		addCardsToTable(cards);
	}

	/**
	 * Uses insert, not replace, so a card whose aid already sits in the table, for example under
	 * another type, breaks the primary key and that row is not written.
	 */
	private void saveCard(NfcCard card) {
		ContentValues values = new ContentValues();
		values.put(KEY_CARD_AID, card.getAid());
		values.put(KEY_CARD_UID, card.getUid());
		values.put(KEY_CARD_TYPE, card.getCardType());
		values.put(KEY_CARD_DISPLAY_NAME, card.getDisplayName());
		values.put(KEY_CARD_SAK, card.getSak());
	    // cityCode is stored for every card type, although only buscard rows read it back.
	    values.put(KEY_CARD_CITY_CODE, card.getCityCode());
		getWritableDatabase().insert(CARD_TABLE_NAME, null, values);
	}

	/**
	 * update fenceStatus in table.
	 *
	 * @param fenceId
	 *            current geofence id
	 * @param fenceStatus
	 *            fence enter or exit status
	 */
	public void updateFenceStatus(String fenceId, int fenceStatus) {
		ContentValues values = new ContentValues();
		values.put(KEY_FENCE_STATUS, fenceStatus);
		// The row is matched by fence id; an unknown id updates no rows and raises no error.
		getWritableDatabase().update(FENCE_TABLE_NAME, values, KEY_FENCE_ID + " = ?", new String[] {fenceId});
	}

	/**
	 * Moves an existing fence to another card aid; an unknown fence id changes nothing.
	 */
	public void updateFenceCardId(String fenceId, String aid) {
		ContentValues values = new ContentValues();
		values.put(KEY_CARD_AID, aid);
		getWritableDatabase().update(FENCE_TABLE_NAME, values,
				KEY_FENCE_ID + " = ?", new String[] {fenceId});
	}

	public String getCardAidByFenceId(String fenceId) {
		String query = "select * from " + FENCE_TABLE_NAME + " where " + KEY_FENCE_ID + " = ?";
		String[] selectionArgs = {fenceId};
		Cursor queryCursor = this.getReadableDatabase().rawQuery(query, selectionArgs);
		String cardAid = null;
		if (queryCursor != null) {
			queryCursor.moveToFirst();
			// fence_id is the primary key, so at most one row matches; null is returned when the
			// fence is unknown.
			while (!queryCursor.isAfterLast()) {
				cardAid = queryCursor.getString(queryCursor.getColumnIndex(KEY_CARD_AID));
				queryCursor.moveToNext();
			}
			queryCursor.close();
		}
		return cardAid;
	}

	/**
	 * Returns an empty list when the aid owns no fences.
	 */
	public List<String> getGeoFenceIdsByAid(String aid) {
		String query = "select * from " + FENCE_TABLE_NAME + " where " + KEY_CARD_AID + " = ?";
		String[] selectionArgs = {aid};
		Cursor queryCursor = this.getReadableDatabase().rawQuery(query, selectionArgs);
		List<String> fenceIdList = new ArrayList<>();
		if (queryCursor != null) {
			queryCursor.moveToFirst();
			while (!queryCursor.isAfterLast()) {
				fenceIdList.add(queryCursor.getString(queryCursor.getColumnIndex(KEY_FENCE_ID)));
				queryCursor.moveToNext();
			}
			queryCursor.close();
		}
		return fenceIdList;
	}

	/**
	 * set geofence to table.
	 *
	 * @param fenceId fence id
	 * @param aid card aid
	 * @param lat center lattitude
	 * @param lon center longtitude
	 * @param radius fence radius
	 */
	public void setGeoFenceToTable(String fenceId, String aid, double lat, double lon, float radius,
			int fenceStatus) {
		ContentValues values = new ContentValues();
		values.put(KEY_FENCE_ID, fenceId);
		values.put(KEY_CARD_AID, aid);
		values.put(KEY_CENTER_LATTITUDE, lat);
		values.put(KEY_CENTER_LONGTITUDE, lon);
		values.put(KEY_RADIUS, radius);
		values.put(KEY_FENCE_STATUS, fenceStatus);
		// replace inserts a new row, or overwrites the row that has the same fence id, so calling
		// it again updates that fence.
		getWritableDatabase().replace(FENCE_TABLE_NAME, null, values);
	}

	/**
	 * remove geofence from table.
	 *
	 * @param fenceIds ids of geofence in table
	 */
	public void removeGeoFencesFromTable(List<String> fenceIds) {
		// One delete is run per id; ids not in the table are skipped without error.
		for (String fenceId : fenceIds) {
			this.getWritableDatabase()
					.execSQL("delete from " + FENCE_TABLE_NAME + " where " + KEY_FENCE_ID + " = ?", new Object[] {fenceId});
		}
	}

	public boolean hasFenceStatus(String aid, int status) {
		String query;
		String[] selectionArgs = null;
		if (aid == null) {
			// status is written as a quoted literal, but the int column has numeric affinity, so
			// SQLite compares it as a number; with a null aid, a match on any fence counts.
			query = "select * from " + FENCE_TABLE_NAME + " where " + KEY_FENCE_STATUS + "=" + "'" + status + "'";
		} else {
			query = "select * from " + FENCE_TABLE_NAME + " where " + KEY_FENCE_STATUS + "=" + "'" + status + "'"
					+ " and " + KEY_CARD_AID + " = ?";
			selectionArgs = new String[] {aid};
		}
		Cursor queryCursor = this.getReadableDatabase().rawQuery(query, selectionArgs);
		if (queryCursor != null) {
			// Returns true as soon as one row matches, without reading its columns.
			if (queryCursor.moveToFirst()) {
				queryCursor.close();
				return true;
			}
			queryCursor.close();
		}
		return false;
	}

	public int getFenceStatus(String fenceId) {
		String query = "select fence_status from " + FENCE_TABLE_NAME + " where " + KEY_FENCE_ID + " = ?";
		String[] selectionArgs = {String.valueOf(fenceId)};
		Cursor queryCursor = this.getReadableDatabase().rawQuery(query, selectionArgs);
		// 2 is returned when the fence id has no row.
		int fenceStatus = 2;
		if (queryCursor != null) {
			if (queryCursor.moveToFirst()) {
				fenceStatus = queryCursor.getInt(queryCursor.getColumnIndex(KEY_FENCE_STATUS));
			}
			queryCursor.close();
		}
		return fenceStatus;
	}
	public String getLastFenceId() {
		// Ids are text, so they are cast to int for a numeric sort: "10" ranks above "9". "-1" is
		// returned when the table is empty.
		String query = "select fence_id from " + FENCE_TABLE_NAME + " order by cast(fence_id as int) desc";
		Cursor queryCursor = this.getReadableDatabase().rawQuery(query, null);
		String lastFenceId = "-1";
		if (queryCursor != null) {
			if (queryCursor.moveToFirst()) {
				lastFenceId = queryCursor.getString(queryCursor.getColumnIndex(KEY_FENCE_ID));
			}
			queryCursor.close();
		}
		return lastFenceId;
	}

	/**
	 * get geofence builder list from database.
	 *
	 * @param fenceIds ids of geofence in table
	 * @return geofence builder list
	 */
	public List<Geofence> getFenceBuilders(List<String> fenceIds) {
		String query = "select * from " + FENCE_TABLE_NAME;
		Cursor queryCursor = this.getReadableDatabase().rawQuery(query, null);
		List<Geofence> fenceBuilderList = new ArrayList<>();
		if (queryCursor != null) {
			queryCursor.moveToFirst();
			while (!queryCursor.isAfterLast()) {
				String fenceId = queryCursor.getString(queryCursor.getColumnIndex(KEY_FENCE_ID));
				// A null fenceIds means every fence. Otherwise only listed ids are built, in table
				// scan order rather than list order.
				if (fenceIds != null && !fenceIds.contains(fenceId)) {
					queryCursor.moveToNext();
					continue;
				}
				double lattitude = queryCursor.getDouble(queryCursor.getColumnIndex(KEY_CENTER_LATTITUDE));
				double longtitude = queryCursor.getDouble(queryCursor.getColumnIndex(KEY_CENTER_LONGTITUDE));
				float radius = queryCursor.getFloat(queryCursor.getColumnIndex(KEY_RADIUS));
				Geofence builder = OplusGeoFenceHandler.createGeoFence(fenceId, lattitude, longtitude, radius);
				fenceBuilderList.add(builder);
				queryCursor.moveToNext();
			}
			queryCursor.close();
		}
		return fenceBuilderList;
	}

	/**
	 * dump current geofence info from database.
	 *
	 */
	public String dumpInfoFromDatabase() {
		StringBuilder sb = new StringBuilder();
		sb.append("GeoFencedatabase details :\n");
		String query = "select * from " + FENCE_TABLE_NAME;
		Cursor queryCursor = this.getReadableDatabase().rawQuery(query, null);
		if (queryCursor != null) {
			queryCursor.moveToFirst();
			while (!queryCursor.isAfterLast()) {
				String fenceId = queryCursor.getString(queryCursor.getColumnIndex(KEY_FENCE_ID));
				String aid = queryCursor.getString(queryCursor.getColumnIndex(KEY_CARD_AID));
				String radius = queryCursor.getString(queryCursor.getColumnIndex(KEY_RADIUS));
				String fenceStatus = queryCursor.getString(queryCursor.getColumnIndex(KEY_FENCE_STATUS));
				sb.append(KEY_FENCE_ID + " : " + fenceId + "; ");
				sb.append(KEY_CARD_AID + " : " + aid + "; ");
				sb.append(KEY_RADIUS + " : " + radius + "; ");
				sb.append(KEY_FENCE_STATUS + " : " + fenceStatus + "\n");
				queryCursor.moveToNext();
			}
			queryCursor.close();
		}
		String info = sb.toString();
		//remove end "\n"
		info = info.substring(0, info.length() - 1);
		return info;
	}
}

/*
 * Turns an XML publication feed, delivered through SAX callbacks, into issue and subscription rows
 * in the content provider and a map of publication-level preferences. Construction first flags
 * existing issue and subscription rows invalid. Each issue or subscription closed in the feed is
 * written back as valid by update-then-insert, and the closing publication tag deletes whatever is
 * still flagged. mParseLevel records the current section, and mChars holds the text gathered since
 * the last start tag, which endElement stores under a column or key. A matching pub-last-modified
 * stops all further handling unless a forced parse is due.
 */
package com.torritra.parser;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.DatabaseUtils;

import com.google.gson.Gson;
import com.torritra.provider.PublicationProvider;
import com.torritra.ui.MagAppZineApp;
import com.torritra.util.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class IssueFeedHandler extends DefaultHandler {
  /**
   * Section the parser is in; it decides which child tags endElement recognizes, and each closing
   * section tag returns it to PUBLICATION.
   */
  private enum ParseLevel {
    PUBLICATION, ISSUE, SUBSCRIPTION, BANNERS, ALLSUBSCRIPTIONS
  }

  private MagAppZineApp mContext = null;
  /**
   * Columns of the issue or subscription row being built; replaced with a fresh instance after
   * each row is stored.
   */
  private ContentValues mValues = new ContentValues();
  /**
   * Publication-level values keyed by element name, handed to the app in one call when the
   * publication tag closes.
   */
  private HashMap<String, String> mPreferences = new HashMap<String, String>();
  /**
   * Text since the most recent start tag; it is reset only in startElement, so at a leaf's end tag
   * it holds just that leaf's text.
   */
  private StringBuffer mChars = new StringBuffer();
  /**
   * One map per banner element, filled by its asset, modified, url and name children; null until
   * the first banner starts.
   */
  private ArrayList<HashMap<String, String>> mBannerList = null;
  private ParseLevel mParseLevel = ParseLevel.PUBLICATION;

  /**
   * Set when the feed's pub-last-modified equals the stored date; every callback then does nothing
   * unless parseFeedForcefully is true.
   */
  private boolean mSkipParsing = false;
  /**
   * Product id to feed price text, loaded from the app at construction; any difference found while
   * parsing raises mShouldUpdateLocalizedPrices.
   */
  private HashMap<String, String> mProductIdToPriceMap = null;
  private boolean mShouldUpdateLocalizedPrices = false;
  /**
   * Ids of the subscriptions closed so far in this feed; created at the first subscription start
   * tag.
   */
  private ArrayList<String> validSubscriptionIDList = null;

  /**
   * True when no version code was stored by an earlier forced parse or it differs from the
   * installed one; makes the whole feed be processed even if its date is unchanged.
   */
  private boolean parseFeedForcefully = false;
  private String subscriptionId = new String();

  public IssueFeedHandler(MagAppZineApp context) {
    mContext = context;

    // Invalidation runs before any parsing, so every row the feed does not mention stays flagged
    // and is removed when the publication tag closes.
    invalidateIssues();
    invalidateSubscriptions();
    mProductIdToPriceMap = mContext.getProductIdToPriceMap();

    parseFeedForcefully = shouldParseFeedForcefully();
  }

  @Override
  public void startElement(String uri, String localName, String qName, Attributes atts) {
    if (!mSkipParsing || parseFeedForcefully) {
      // Clearing here limits the text to what follows this tag; container tags clear it too, so
      // their end tags see only trailing whitespace.
      mChars = new StringBuffer();
      if (localName.equalsIgnoreCase("issue")) {
        mParseLevel = ParseLevel.ISSUE;
      } else if (localName.equalsIgnoreCase("subscription")) {
        mParseLevel = ParseLevel.SUBSCRIPTION;

        //Initialize the validSubscriptionID list
        if (validSubscriptionIDList == null) {
          validSubscriptionIDList = new ArrayList<String>();
        }
      } else if (localName.equalsIgnoreCase("all-subscriptions")) {
        mParseLevel = ParseLevel.ALLSUBSCRIPTIONS;
      } else if (localName.equalsIgnoreCase("publication")) {
        mParseLevel = ParseLevel.PUBLICATION;
      } else if (localName.equalsIgnoreCase("banner")) {
        // A new map is appended for each banner, and endElement always writes into the last one,
        // so children land in the banner that encloses them.
        if (mBannerList == null) {
          mBannerList = new ArrayList<HashMap<String, String>>();
        }
        mBannerList.add(new HashMap<String, String>());
        mParseLevel = ParseLevel.BANNERS;
      }
    }
  }

  @Override
  public void endElement(String uri, String localName, String qName) throws SAXException {
    if (!mSkipParsing || parseFeedForcefully) {
      // The same tag name, such as product-id, maps to different columns depending on the section
      // chosen by the last section start tag.
      switch (mParseLevel) {
        case ISSUE:
          // find product-id element
          if ("product-id".equalsIgnoreCase(localName)) {
            mValues.put("_id", mChars.toString().trim());
          } else if ("amazon-product-id".equalsIgnoreCase(localName)) {
            //donothing for now
          } else if ("issue-name".equalsIgnoreCase(localName)) {
            mValues.put("issue_name", mChars.toString().trim());
          } else if ("issue-description".equalsIgnoreCase(localName)) {
            mValues.put("issue_description", mChars.toString().trim());
          } else if ("issue-price".equalsIgnoreCase(localName)) {
            // Stored as a Double; updateProductIdToPriceMap later reads it back as text, so 4.99
            // becomes "4.99".
            mValues.put("issue_price", Double.valueOf(Utils.convertToPrice(mChars.toString().trim())));
          } else if ("issue-last-modified".equalsIgnoreCase(localName)) {
            mValues.put("issue_last_modified", mChars.toString().trim());
          } else if ("cover-date".equalsIgnoreCase(localName)) {
            mValues.put("cover_date", Utils.displayDateToCoverDate(mChars.toString().trim()));
          } else if ("base-path".equalsIgnoreCase(localName)) {
            mValues.put("base_path", mChars.toString().trim());
          } else if ("issuelink-url".equalsIgnoreCase(localName)) {
            mValues.put("issuelink_url", mChars.toString().trim());
          } else if ("links-last-modified".equalsIgnoreCase(localName)) {
            mValues.put("links_last_modified", mChars.toString().trim());
          } else if ("table-of-contents".equalsIgnoreCase(localName)) {
            mValues.put("table_of_contents", mChars.toString().trim());
          } else if ("page-offset".equalsIgnoreCase(localName)) {
            mValues.put("page_offset", mChars.toString().trim());
          } else if ("is-issue-landscape".equalsIgnoreCase(localName)) {
            // Boolean.valueOf gives true only for the text true in any letter case; anything else,
            // including empty text, stores false.
            mValues.put("is_issue_landscape", Boolean.valueOf(mChars.toString().trim()));
          } else if ("issue-deleted".equalsIgnoreCase(localName)) {
            // Kept as text; storeIssue skips the whole row when it reads yes in any letter case.
            mValues.put("issue_deleted", mChars.toString().trim());
          } else if ("default-clipping-url".equalsIgnoreCase(localName)) {
            mValues.put("default_clipping_url", mChars.toString().trim());
          } else if ("default-clipping-text".equalsIgnoreCase(localName)) {
            mValues.put("default_clipping_text", mChars.toString().trim());
          } else if("issue".equalsIgnoreCase(localName)){
            // make sure required fields have a default value so they don't end up null in the DB
            if(!mValues.containsKey("table_of_contents")){
              mValues.put("table_of_contents", "");
            }
            if(!mValues.containsKey("default_clipping_text")){
              mValues.put("default_clipping_text", "");
            }
            if(!mValues.containsKey("default_clipping_url")){
              mValues.put("default_clipping_url", "");
            }

            // storeIssue adds its own columns to the map, so a new map is started for the next
            // row; returning to PUBLICATION lets later publication tags become preferences.
            storeIssue(mValues);
            mValues = new ContentValues();
            mParseLevel = ParseLevel.PUBLICATION;
          } else {
            // ignore other elements
          }
          break;
        case SUBSCRIPTION:
          if ("product-id".equalsIgnoreCase(localName)) {
            mValues.put("_id", mChars.toString().trim());

            //Store subscriptionID
            subscriptionId = mChars.toString().trim();
          } else if ("amazon-product-id".equalsIgnoreCase(localName)) {
            //do nothing for now
          } else if ("subscription-price".equalsIgnoreCase(localName)) {
            mValues.put("subscription_price", Double.valueOf(Utils.convertToPrice(mChars.toString().trim())));
          } else if ("free-trial".equalsIgnoreCase(localName)) {
            mValues.put("free_trial", mChars.toString().trim());
          } else if ("preferred-free-trial".equalsIgnoreCase(localName)) {
            mValues.put("preferred_free_trial", Boolean.valueOf(mChars.toString().trim()));
          } else if ("subscription".equalsIgnoreCase(localName)) {
            // Each closed subscription rewrites the whole id preference file, so once the feed
            // ends it lists every subscription id in this feed.
            storeSubscription(mValues);

            //Store validSubscriptionID
            validSubscriptionIDList.add(subscriptionId);

            //Store all valid subscription id as soon as we have some
            storeValidSubscriptionIDs();

            //Reset the subscriptionID
            subscriptionId = new String();

            mValues = new ContentValues();
            mParseLevel = ParseLevel.PUBLICATION;
          } else {
            // ignore other elements
          }
          break;
        // Rows from all-subscriptions are stored like subscriptions, but their ids are not added
        // to validSubscriptionIDList.
        case ALLSUBSCRIPTIONS:
          if ("product-id".equalsIgnoreCase(localName)) {
            mValues.put("_id", mChars.toString().trim());
          } else if ("amazon-product-id".equalsIgnoreCase(localName)) {
            //do nothing for now
          } else if ("subscription-price".equalsIgnoreCase(localName)) {
            mValues.put("subscription_price", Double.valueOf(Utils.convertToPrice(mChars.toString().trim())));
          } else if ("free-trial".equalsIgnoreCase(localName)) {
            mValues.put("free_trial", mChars.toString().trim());
          } else if ("preferred-free-trial".equalsIgnoreCase(localName)) {
            mValues.put("preferred_free_trial", Boolean.valueOf(mChars.toString().trim()));
          } else if ("all-subscriptions".equalsIgnoreCase(localName)) {
            storeSubscription(mValues);

            mValues = new ContentValues();
            mParseLevel = ParseLevel.PUBLICATION;
          } else {
            // ignore other elements
          }
          break;
        case BANNERS:
          // store the fields of the current banner
          if ("asset".equalsIgnoreCase(localName)) {
            // The list is non-null here because BANNERS is set only after a map has been added in
            // startElement.
            mBannerList.get(mBannerList.size() - 1).put("asset", mChars.toString().trim());
          } else if ("modified".equalsIgnoreCase(localName)) {
            mBannerList.get(mBannerList.size() - 1).put("modified", mChars.toString().trim());
          } else if ("url".equalsIgnoreCase(localName)) {
            mBannerList.get(mBannerList.size() - 1).put("url", mChars.toString().trim());
          } else if ("banner".equalsIgnoreCase(localName)) {
            // Only the closing banner tag leaves BANNERS; any other tag at this level is ignored.
            mParseLevel = ParseLevel.PUBLICATION;
          } else if ("name".equalsIgnoreCase(localName)) {
            mBannerList.get(mBannerList.size() - 1).put("name", mChars.toString().trim());
          }
          break;
        // At PUBLICATION level every unrecognized end tag becomes a preference keyed by its
        // element name, including wrapper tags, which store their trailing whitespace.
        default:
          // We are in the publication section
          if ("publication".equalsIgnoreCase(localName)) {
            String json = null;

            // serialize the banner array list
            if (mBannerList != null && mBannerList.size() > 0) {
              // Gson writes the list of maps as a JSON array of objects; with no banners the key
              // is stored with a null value.
              json = new Gson().toJson(mBannerList);
            }
            mPreferences.put("bannerlist", json);

            // Deletion waits until the whole publication has been read, so every issue and
            // subscription in the feed has first been marked valid.
            storePreferences(mPreferences);
            // reset the mPreferences hashmap
            mPreferences = new HashMap<String, String>();

            //Delete all invalid issues
            deleteInvalidIssues();

            //Delete all invalid subscriptions
            deleteInvalidSubscriptions();
          } else if ("pub-last-modified".equalsIgnoreCase(localName)) {
            // if the publication-last-modified date equals the stored one, skip the rest of the feed
            String pubLastModifiedDate = mContext.getPublicationLastModifiedDate();
            String currentPubLastModifiedDate = mChars.toString().trim();
            // A null stored date never matches, so parsing goes on. Once the skip flag is set, the
            // closing publication tag is ignored too, so this feed stores no preferences and
            // deletes no rows.
            if (pubLastModifiedDate != null && pubLastModifiedDate.equalsIgnoreCase(currentPubLastModifiedDate)) {
              mSkipParsing = true;
            } else {
              mPreferences.put(localName, mChars.toString().trim());
            }
          } else if("print-subscription".equalsIgnoreCase(localName)){
            // The version is saved only when a forced parse reaches print-subscription, so forcing
            // repeats on later parses until such a feed has been read under the installed version.
            if(parseFeedForcefully){
              // remember the version code for which the feed was parsed
              storeCurrentVersionNumber();
            }
            mPreferences.put(localName, mChars.toString().trim());
          } else {
            mPreferences.put(localName, mChars.toString().trim());
          }
          break;
      }
    }
  }

  @Override
  public void characters(char ch[], int start, int length) {
    // store characters
    if (!mSkipParsing || parseFeedForcefully) {
      // SAX may split one element's text over several calls, so the pieces are appended rather
      // than assigned.
      mChars.append(new String(ch, start, length));
    }
  }

  /**
   * Clears the version file and writes the installed version code under vName, which
   * shouldParseFeedForcefully compares on the next construction.
   */
  private void storeCurrentVersionNumber(){
    SharedPreferences prefs = mContext.getSharedPreferences(mContext.getPackageName() + "versionCode", Context.MODE_PRIVATE);
    SharedPreferences.Editor editor = prefs.edit();
    editor.clear();

    Integer currentVersionCode = null;
    try {
      currentVersionCode = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionCode;
    } catch (PackageManager.NameNotFoundException e) {
      e.printStackTrace();
    }
    editor.putInt("vName", currentVersionCode);
    editor.commit();
  }

  /**
   * Returns true when no code is stored, when the lookup fails and leaves 0, or when the codes
   * differ; stored 12 with installed 13 gives true, and both 13 gives false.
   */
  private boolean shouldParseFeedForcefully(){
    boolean result = false;

    SharedPreferences prefs = mContext.getSharedPreferences(mContext.getPackageName() + "versionCode", Context.MODE_PRIVATE);
    Map<String, Integer> dataList = (Map<String, Integer>) prefs.getAll();
    Integer prevVersionCode = dataList.get("vName");
    int currentVersionCode = 0;

    try {
      currentVersionCode = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionCode;
    } catch (PackageManager.NameNotFoundException e) {
      e.printStackTrace();
    }

    if(currentVersionCode == 0 || prevVersionCode == null){
      result = true;
    } else {
      // check if the version code has changed since the last time
      result = !Integer.valueOf(currentVersionCode).equals(prevVersionCode);
    }

    return result;
  }

  /**
   * Flags every valid issue row; storeIssue clears the flag for each issue in the feed, and
   * deleteInvalidIssues removes the rest.
   */
  private void invalidateIssues() {
    final ContentValues values = new ContentValues();
    values.put("issue_invalid", 1);

    String where = "issue_invalid= 0";
    mContext.getContentResolver().update(PublicationProvider.IssueData.CONTENT_URI, values, where, null);
  }

  private void deleteInvalidIssues() {
    String where = "issue_invalid= 1";
    mContext.getContentResolver().delete(PublicationProvider.IssueData.CONTENT_URI, where, null);
  }

  private void deleteInvalidSubscriptions() {
    String where = "subscription_invalid= 1";
    mContext.getContentResolver().delete(PublicationProvider.SubscriptionData.CONTENT_URI, where, null);
  }

  private void invalidateSubscriptions() {
    final ContentValues values = new ContentValues();
    values.put("subscription_invalid", 1);

    // Ids ending in .sub are left out, so those rows are not flagged here and survive
    // deleteInvalidSubscriptions unless they were already flagged.
    String where = "subscription_invalid= 0 AND _id NOT LIKE '%.sub'";
    mContext.getContentResolver().update(PublicationProvider.SubscriptionData.CONTENT_URI, values, where, null);
  }

  private void storeIssue(final ContentValues values) {
    // An issue marked deleted is not written, so its existing row keeps issue_invalid at 1 and is
    // deleted when the publication tag closes.
    if (!values.containsKey("issue_deleted") || !values.getAsString("issue_deleted").equalsIgnoreCase("yes")) {
      //Get the product-id
      String currentIssueProductId = values.getAsString("_id");

      //update the productIdToPriceMap
      updateProductIdToPriceMap(values, currentIssueProductId, true);

      //write to the database
      String where = "_id= " + DatabaseUtils.sqlEscapeString(String.valueOf(currentIssueProductId));

      // update current links
      mContext.updateParsedLinks(values);

      values.put("maz_product_id", MagAppZineApp.constructMAZProductId(values.getAsString("base_path")));

      //Marking this issue as valid
      values.put("issue_invalid", 0);

      // Update by the escaped _id first; zero matched rows means a new issue, so it is inserted. A
      // missing _id becomes the text null in the where clause.
      int rowCount = mContext.getContentResolver().update(PublicationProvider.IssueData.CONTENT_URI, values, where, null);
      if (rowCount <= 0) {
        // insert after update failed
        mContext.getContentResolver().insert(PublicationProvider.IssueData.CONTENT_URI, values);
      }
    }
  }

  /**
   * Stores each id as both key and value in a private preference file, cleared and rewritten on
   * every call.
   */
  private void storeValidSubscriptionIDs() {
    SharedPreferences mSharedPrefs = mContext.getSharedPreferences(mContext.getPackageName() + "subscriptionIdList", Context.MODE_PRIVATE);
    SharedPreferences.Editor editor = mSharedPrefs.edit();

    // remove all previous values
    editor.clear();

    for (String s : validSubscriptionIDList) {
      editor.putString(s, s);
    }

    editor.commit();
  }

  private void storeSubscription(ContentValues values) {
    // First mark the subscription as valid
    values.put("subscription_invalid", 0);

    //Get the product-id
    String currentSubscriptionProductId = values.getAsString("_id");

    //update the productIdToPriceMap
    updateProductIdToPriceMap(values, currentSubscriptionProductId, false);

    // These defaults keep the two columns non-null for both the update and the insert.
    if (!values.containsKey("preferred_free_trial")) {
      values.put("preferred_free_trial", false);
    }

    if (!values.containsKey("free_trial")) {
      values.put("free_trial", "");
    }
    // A preferred free trial is kept only when Utils.isSubscriptionAvailable accepts this id;
    // otherwise the flag is stored as false.
    if (values.getAsBoolean("preferred_free_trial") && !Utils.isSubscriptionAvailable(values.getAsString("_id"))) {
      values.put("preferred_free_trial", false);
    }

    //write to the database
    String where = "_id= " + DatabaseUtils.sqlEscapeString(String.valueOf(currentSubscriptionProductId));
    int rowCount = mContext.getContentResolver().update(PublicationProvider.SubscriptionData.CONTENT_URI, values, where, null);
    if (rowCount <= 0) {
      // insert after update failed
      mContext.getContentResolver().insert(PublicationProvider.SubscriptionData.CONTENT_URI, values);
    }
  }

  /**
   * Compares the feed price as text with the remembered one. With an entry of 3.99 and a feed
   * price of 4.99, the entry is replaced and the flag raised. An unknown id is added, and its
   * localized price column is seeded with the feed price. An equal price changes nothing.
   */
  private void updateProductIdToPriceMap(ContentValues values, String currentProductId, boolean forIssue) {
    String currentPrice = null;
    String localizedPriceKey = null;
    if (forIssue) {
      currentPrice = values.getAsString("issue_price");
      localizedPriceKey = "issue_localized_price";
    } else {
      currentPrice = values.getAsString("subscription_price");
      localizedPriceKey = "subscription_localized_price";
    }

    if (mProductIdToPriceMap.containsKey(currentProductId)) {
      String price = mProductIdToPriceMap.get(currentProductId);
      if (!price.equalsIgnoreCase(currentPrice)) {
        mShouldUpdateLocalizedPrices = true;
        mProductIdToPriceMap.put(currentProductId, currentPrice);
      }
    } else {
      // new product-id was inserted
      mShouldUpdateLocalizedPrices = true;
      mProductIdToPriceMap.put(currentProductId, currentPrice);
      // use the feed price as the localized price until it is updated
      values.put(localizedPriceKey, currentPrice);
    }
  }

  /**
   * The price map and the update flag go to the app only when a price changed or a new id appeared
   * during this parse.
   */
  private void storePreferences(HashMap<String, String> values) {
    mContext.setSharedPreferences(values);

    if (mShouldUpdateLocalizedPrices) {
      mContext.setProductIdToPriceMap(mProductIdToPriceMap);
      mContext.setShouldUpdateLocalizedPrices(true);
    }
  }
}

/*
 * Holds one trip-history address as a map point with a title, a subtitle, coordinates, a hit
 * counter and a date, built either from an AddressBeforeCreating or from a SuggestItem. Both
 * constructors derive a SHA-1 hex hash from title plus subtitle. Several fields are exposed under
 * a second name for storage (id for remoteId, name for street, count for hits, lastTripDate and
 * date for createdAt), so a write through one name is seen through the other. The nested
 * comparators sort lists newest first or by street.
 */
package ru.zenrenix.taxophone.history;

import java.security.MessageDigest;
import java.util.Comparator;
import java.util.Date;

import ru.zenrenix.taxophone.address2.AddressBeforeCreating;
import ru.zenrenix.taxophone.logging2.Logger;
import ru.zenrenix.taxophone.suggest.model.SuggestItem;
import ru.zenrenix.taxophone.utils.GeoPoint;
import ru.zenrenix.taxophone.utils.TitledItem;

public class HistoryAddress implements GeoPoint, TitledItem
{
    private String title;
    private String city;
    private String street;
    private String region;
    private String subtitle;
    /**
     * When set by a constructor, forty lowercase hex characters from getSHA1Hash, or null if
     * hashing failed.
     */
    private String hash;
    /**
     * Also read and written as id through getId and setId.
     */
    private Integer remoteId;
    private String entrance;
    private String obtainedFrom;

    private int hits;
    /**
     * Shared by getCreatedAt, getDate and getLastTripDate; may be null, which ByDateComparator
     * treats as equal to any other address.
     */
    private Date createdAt;
    private double latitude;
    private double longitude;

    public HistoryAddress()
    {
    }

    /**
     * Starts a fresh entry with one hit and the current time as its date; remoteId comes from the
     * number, which equals needs to be non-null.
     */
    public HistoryAddress(AddressBeforeCreating addrBeforeCreating)
    {
        title = addrBeforeCreating.getTitle();
        subtitle = addrBeforeCreating.getDistrict();
        city = addrBeforeCreating.getEntrance();
        latitude = addrBeforeCreating.getLatitude();
        longitude = addrBeforeCreating.getLongitude();
        region = addrBeforeCreating.getSource();
        hits = 1;
        createdAt = new Date();
        // A null title or subtitle concatenates as the text null, so a hash is still computed;
        // title A with subtitle B hashes the string AB.
        hash = getSHA1Hash(title + subtitle);
        remoteId = addrBeforeCreating.getNumber();
    }

    /**
     * Copies the suggestion's use count and last date instead of starting at one hit; remoteId
     * stays null, so equals is true only for the same reference until setRemoteId or setId is
     * called.
     */
    public HistoryAddress(SuggestItem suggestItem)
    {
        title = suggestItem.getText();
        subtitle = suggestItem.getValue();
        city = suggestItem.getEntrance();
        latitude = suggestItem.getLatitude();
        longitude = suggestItem.getLongitude();
        region = suggestItem.getSourceType();
        hits = suggestItem.getCount();
        createdAt = suggestItem.getLastDate();
        hash = getSHA1Hash(title + subtitle);
    }

    /**
     * On any exception, such as a missing algorithm or encoding, the error is logged and null is
     * returned.
     */
    private String getSHA1Hash(String data)
    {
        try
        {
            MessageDigest digest = MessageDigest.getInstance("SHA-1");
            digest.update(data.getBytes("UTF-8"));
            byte[] sha1hash = digest.digest();

            StringBuilder hexString = new StringBuilder();
            // A SHA-1 digest has 20 bytes, each written as exactly two digits, giving 40
            // characters; for byte 0x0A the sum 10 + 256 = 266 prints as 10a and substring keeps
            // 0a.
            for (byte aSha1hash : sha1hash)
            {
                // adding 0x100 keeps a leading zero, which is then cut off together with the extra digit
                String h = Integer.toString((0xFF & aSha1hash) + 0x100, 16).substring(1);
                hexString.append(h);
            }

            return hexString.toString();
        }
        catch (Exception ex)
        {
            Logger.getInstance().logException(ex);
        }

        return null;
    }

    public void setTitle(String title)
    {
        this.title = title;
    }

    @Override
    public boolean isValid()
    {
        // Exactly 0 on both axes means no position was set; a point with latitude 0 and longitude
        // 37.6 still counts as valid.
        return latitude != 0 || longitude != 0;
    }

    /**
     * Compares remoteId, title, subtitle, city, coordinates, region, hits and hash, ignoring
     * street, createdAt, entrance and obtainedFrom. Each reference field must be non-null on this
     * object, so two instances that both lack a region are unequal.
     */
    @Override
    public boolean equals(Object o)
    {
        if (this == o)
        {
            return true;
        }

        if (o == null)
        {
            return false;
        }

        // Requires an exact class match, so a subclass instance is never equal to a
        // HistoryAddress.
        if (HistoryAddress.class != o.getClass())
        {
            return false;
        }

        HistoryAddress item = (HistoryAddress) o;

        boolean containsRemoteId = remoteId != null && remoteId.equals(item.getRemoteId());
        boolean containsTitle = title != null && title.equals(item.getTitle());
        boolean containsSubtitle = subtitle != null && subtitle.equals(item.getSubtitle());
        boolean containsCity = city != null && city.equals(item.getCity());

        // Compared with ==, so 0.0 and -0.0 match while NaN never matches.
        boolean containsLatitude = latitude == item.getLat();
        boolean containsLongitude = longitude == item.getLon();

        boolean containsRegion = region != null && region.equals(item.getRegion());
        boolean containsHits = hits == item.getHits();
        boolean containsHash = hash != null && hash.equals(item.getHash());

        return containsRemoteId &&
                containsTitle &&
                containsSubtitle &&
                containsCity &&
                containsLatitude &&
                containsLongitude &&
                containsRegion &&
                containsHits &&
                containsHash;

    }

    public int getHits()
    {
        return hits;
    }

    @Override
    public String getTitle()
    {
        return title;
    }

    @Override
    public double getLongitude()
    {
        return longitude;
    }

    @Override
    public double getLatitude()
    {
        return latitude;
    }

    public String getCity()
    {
        return city;
    }

    public String getHash()
    {
        return hash;
    }

    public Integer getRemoteId()
    {
        return remoteId;
    }

    public Date getCreatedAt()
    {
        return createdAt;
    }

    public double getLat()
    {
        return latitude;
    }

    public double getLon()
    {
        return longitude;
    }

    public String getStreet()
    {
        return street;
    }

    public String getRegion()
    {
        return region;
    }

    public String getSubtitle()
    {
        return subtitle;
    }

    public void setHits(int hits)
    {
        this.hits = hits;
    }

    public void setCityByString(String city)
    {
        this.city = city;
    }

    public void setHash(String hash)
    {
        this.hash = hash;
    }

    public void setRemoteId(Integer remoteId)
    {
        this.remoteId = remoteId;
    }

    public void setCreatedAt(Date createdAt)
    {
        this.createdAt = createdAt;
    }

    public void setLatitude(double latitude)
    {
        this.latitude = latitude;
    }

    public void setLongitude(double longitude)
    {
        this.longitude = longitude;
    }

    public void setStreet(String streetName)
    {
        this.street = streetName;
    }

    public void setRegion(String region)
    {
        this.region = region;
    }

    public void setSubtitle(String subtitle)
    {
        this.subtitle = subtitle;
    }

    @Override
    public String toString()
    {
        return "HistoryAddress{" +
                "title='" + title + '\'' +
                '}';
    }


    /**
     * Room columns of the HistoryAddresses table (see AddressHistoryDaoImpl): id is the stored row
     * id, kept in remoteId; Count is the hit counter, LastTripDate the creation date and Name the
     * street field, which holds a favourite's name.
     */
    public Integer getId()
    {
        return remoteId;
    }

    public void setId(Integer id)
    {
        this.remoteId = id;
    }

    public String getName()
    {
        return street;
    }

    public void setName(String name)
    {
        this.street = name;
    }

    public String getEntrance()
    {
        return entrance;
    }

    public void setEntrance(String entrance)
    {
        this.entrance = entrance;
    }

    public String getObtainedFrom()
    {
        return obtainedFrom;
    }

    public void setObtainedFrom(String obtainedFrom)
    {
        this.obtainedFrom = obtainedFrom;
    }

    public int getCount()
    {
        return hits;
    }

    public void setCount(int count)
    {
        this.hits = count;
    }

    public Date getLastTripDate()
    {
        return createdAt;
    }

    public void setLastTripDate(Date date)
    {
        this.createdAt = date;
    }

    public Date getDate()
    {
        return createdAt;
    }

    public void setLat(double latitude)
    {
        this.latitude = latitude;
    }

    public void setLon(double longitude)
    {
        this.longitude = longitude;
    }

    /**
     * Orders newest first by comparing rhs to lhs; a null address or date compares equal to the
     * other side, leaving its position to the sort.
     */
    public static class ByDateComparator implements Comparator<HistoryAddress>
    {
        @Override
        public int compare(HistoryAddress lhs, HistoryAddress rhs)
        {
            if (lhs == null || rhs == null || lhs.createdAt == null || rhs.createdAt == null)
                return 0;

            return rhs.createdAt.compareTo(lhs.createdAt);
        }

    }

    /**
     * Orders by street ascending with String.compareTo, which is case-sensitive; a null address or
     * street compares equal to the other side.
     */
    public static class ByStreetComparator implements Comparator<HistoryAddress>
    {
        @Override
        public int compare(HistoryAddress lhs, HistoryAddress rhs)
        {
            if (lhs == null || rhs == null || lhs.street == null || rhs.street == null)
                return 0;

            return lhs.street.compareTo(rhs.street);
        }

    }

    public void setDate(Date date)
    {
        this.createdAt = date;
    }
}

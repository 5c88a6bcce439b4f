/*
 * Backs a list of members with a live database query that leaves out the logged-in member and
 * sorts by distance, nearest first. The constructor registers this adapter as both query filter
 * and change listener, then starts the fetch. Every content change calls notifyDataSetChanged so
 * the list redraws. Rows use one of two cell classes, chosen by the member's blocked flag, and the
 * two view types let the list recycle each kind separately.
 */
package nz.co.prinotor.fragments.members;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;

import com.j256.ormlite.stmt.QueryBuilder;
import com.valnetia.appdatabase.fetch.DatabaseFetch;
import com.valnetia.appdatabase.fetch.DatabaseFetchListener;
import com.valnetia.appdatabase.fetch.Predicate;
import com.evdelix.toolkit.logging.RLog;

import java.sql.SQLException;

import nz.co.prinotor.fragments.members.cells.BlockedMemberCell;
import nz.co.prinotor.fragments.members.cells.MemberCell;
import nz.co.prinotor.managed.KEAMember;
import nz.co.prinotor.managers.login.LoginManager;

public class MembersAdapter extends BaseAdapter implements Predicate<KEAMember>, DatabaseFetchListener {
    
    private static final String TAG = "MembersAdapter";
    
    private DatabaseFetch<KEAMember> members;
    
    public MembersAdapter(Context c) {
        super();
        members = new DatabaseFetch<KEAMember>(c, KEAMember.class);
        // The predicate and the listener are set before performFetch, so the first fetch is
        // already filtered and its results are reported.
        members.setPredicate(this);
        members.setListener(this);
        members.performFetch();
    }

    @Override
    public void with(QueryBuilder<KEAMember, Integer> queryBuilder) throws SQLException {
        if (LoginManager.currentMember != null) {
            // Applied only while a member is logged in; otherwise every stored member is listed.
            queryBuilder.where().ne("memberId", LoginManager.currentID());
        }
        // The true argument makes the order ascending.
        queryBuilder.orderBy("distance", true);
    }

    @Override
    public void databaseContentChanged(DatabaseFetch databaseFetch) {
        notifyDataSetChanged();
        RLog.d("Members update", getCount());
    }
    
    @Override
    public int getCount() {
        return members.size();
    }
    
    @Override
    public KEAMember getItem(int position) {
        return members.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Positions serve as ids, so an id stops matching its member once the data changes.
        return position;
    }

    @Override
    public int getViewTypeCount() {
        // Must equal the number of distinct values getItemViewType can return, which here are
        // MEMBER and BLOCKED_MEMBER.
        return CellType.COUNT;
    }
    
    @Override 
    public int getItemViewType (int position) {
        return members.get(position).blocked ? CellType.BLOCKED_MEMBER : CellType.MEMBER;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = null;
        if (getItemViewType(position) == CellType.BLOCKED_MEMBER) {
            BlockedMemberCell cell;
            // A recycled view is reused only if it is the matching cell class; otherwise a new
            // cell is built for this row.
            if (convertView != null && convertView instanceof BlockedMemberCell) {
                cell = (BlockedMemberCell) convertView;
                view = cell;
            } else {
                cell = new BlockedMemberCell(parent.getContext());
                view = cell;
            }
            
            cell.setMember(getItem(position));
        } else if (getItemViewType(position) == CellType.MEMBER) {
            MemberCell cell;
            if (convertView != null && convertView instanceof MemberCell) {
                cell = (MemberCell) convertView;
            } else {
                cell = new MemberCell(parent.getContext());
            }

            cell.setMember(getItem(position));
            view = cell;
        }
        
        return view;
    }
    
    /**
     * The values are 0 and 1 because the list expects view types from 0 to COUNT - 1.
     */
    private static final class CellType {
        
        private static final int MEMBER = 0;
        private static final int BLOCKED_MEMBER = 1;
        private final static int COUNT = 2;
    }
}

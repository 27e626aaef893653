/*
 * Shared base for the app's fragments. isLoggedIn checks the session through MyUserManager and,
 * when it has lapsed, calls logout, which sends MainActivity an intent with the logout action. The
 * three view-model getters scope each ViewModel to this fragment, so repeated calls on the same
 * fragment return one shared instance.
 */
package com.wellelio.nutapp.ui.fragment;

import android.content.Intent;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.ViewModelProvider;

import com.wellelio.nutapp.entity.MyUserManager;
import com.wellelio.nutapp.ui.MainActivity;
import com.wellelio.nutapp.viewmodel.GroupListViewModel;
import com.wellelio.nutapp.viewmodel.MemberListViewModel;
import com.wellelio.nutapp.viewmodel.NutListViewModel;

public class BaseFragment extends Fragment {

    /**
     * Callers use the return value as a guard and stop their work on false; by then the logout
     * redirect has already been started.
     */
    public boolean isLoggedIn(){
        boolean passed = MyUserManager.getInstance().isLoggedIn();
        if (!passed)
            logout();
        return passed;
    }

    public GroupListViewModel getGroupListViewModel(){
        return new ViewModelProvider(this).get(GroupListViewModel.class);
    }

    public MemberListViewModel getMemberListViewModel(){
        return new ViewModelProvider(this).get(MemberListViewModel.class);
    }
    public NutListViewModel getNutListViewModel(){
        return new ViewModelProvider(this).get(NutListViewModel.class);
    }

    /**
     * Does nothing once the fragment is detached and getActivity returns null.
     */
    public void logout(){
        FragmentActivity activity = getActivity();
        if(activity != null) {
            Intent intent = new Intent(activity, MainActivity.class);
            intent.setAction("com.wellelio.action.logout");
            startActivity(intent);
        }
    }
}

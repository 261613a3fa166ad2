/*
 * Fragment base that inflates its view binding by reflection from the subclass's type argument and
 * creates a popup loading view. It then runs the optional initView and initListener hooks and
 * returns the binding's root. Short messages are shown as toasts through the host activity.
 */
package com.r.photoeditora.base;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.viewbinding.ViewBinding;

import com.lxj.xpopup.XPopup;
import com.lxj.xpopup.core.BasePopupView;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;

public abstract class BaseFragment<T extends ViewBinding> extends Fragment {
    protected T binding;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Class cls = (Class) ((ParameterizedType) getClass().getGenericSuperclass()).getActualTypeArguments()[0];
        try {
            // Uses the three-argument inflate with attachToParent set to false, because the
            // fragment manager attaches the returned root itself. If reflection fails, binding
            // stays null.
            Method method = cls.getDeclaredMethod("inflate", LayoutInflater.class, ViewGroup.class, boolean.class);
            binding = (T) method.invoke(null, getLayoutInflater(), container, false);
        } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
            e.printStackTrace();
        }
        // Built before the hooks run so initView can already use loadView.
        loadView = new XPopup.Builder(getActivity()).asLoading();
        initView();
        initListener();
        return binding.getRoot();
    }

    protected void initView() {}

    protected void initListener() {}

    public void showMessage(CharSequence message) {
        Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
    }

    //显示等待框
    public BasePopupView loadView;
}

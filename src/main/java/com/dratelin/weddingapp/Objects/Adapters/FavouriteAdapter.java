/*
 * Fills a list view with one row per company, showing its image, name and details. Rows are
 * recycled through a holder kept in each view's tag, so each inflated row looks up its child views
 * only once. The row count and row data come from the list given to the constructor, not from
 * ArrayAdapter's own storage.
 */
package com.dratelin.weddingapp.Objects.Adapters;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dratelin.weddingapp.Objects.Model.Companies;
import com.dratelin.weddingapp.R;
import com.squareup.picasso.Picasso;

import java.util.List;

public class FavouriteAdapter extends ArrayAdapter {
    private final LayoutInflater layoutInflater;
    private List<Companies> companiesList;
    private final Context context;
    private final int layoutResource;

    public FavouriteAdapter(Context context, int layoutResource, List<Companies> companiesList) {
        // No list is handed to the superclass, so its internal storage stays empty; getCount and
        // getView below read companiesList instead.
        super(context, layoutResource);
        this.context = context;
        this.layoutResource = layoutResource;
        this.layoutInflater = LayoutInflater.from(context);
        this.companiesList = companiesList;
    }

    @Override
    public int getCount() {
        return companiesList.size();
    }

    @NonNull
    @Override
    public View getView(final int position, @Nullable View convertView,@NonNull ViewGroup parent) {
        final ViewHolder viewHolder;
        // A null convertView means no recycled row is available, so a new one is inflated and its
        // holder is attached as the tag; otherwise the stored holder is reused.
        if (convertView ==null){
            convertView = layoutInflater.inflate(layoutResource,parent,false);
            viewHolder = new ViewHolder(convertView);
            convertView.setTag(viewHolder);
        }else{
            viewHolder = (ViewHolder) convertView.getTag();
        }

        Companies company = companiesList.get(position);

        // The placeholder image shows while the image loads, and it also stays if the URL fails to
        // load.
        Picasso.with(context).load(company.getCompanyImageUrl()).error(R.mipmap.placeholder).placeholder(R.mipmap.placeholder).into(viewHolder.ivFavImage);

        viewHolder.tvFavName.setText(company.getCompanyName());
        viewHolder.tvFavDesc.setText(company.getCompanyDetails());

        return convertView;
    }

    private class ViewHolder {

        final ImageView ivFavImage;
        final TextView tvFavName;
        final TextView tvFavDesc;


        ViewHolder(View v){
        ivFavImage = v.findViewById(R.id.iv_favImage);
        tvFavName= v.findViewById(R.id.tv_favName);
        tvFavDesc= v.findViewById(R.id.tv_favDesc);
        }

    }}

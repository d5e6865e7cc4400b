/*
 * Backs a RecyclerView of companies, binding each company's image, name and details into a row. A
 * tapped row's company and position are passed to the listener given at construction. Each holder
 * handles clicks on its whole row, and a null list shows as an empty list.
 */
package com.dratelin.weddingapp.Objects.Adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.dratelin.weddingapp.Objects.Listeners.OnCompanySelectedListener;
import com.dratelin.weddingapp.Objects.Model.Companies;
import com.dratelin.weddingapp.Objects.UI.MultiClickPreventer;
import com.dratelin.weddingapp.R;
import com.squareup.picasso.Picasso;

import java.util.List;

public class SearchAdapter extends RecyclerView.Adapter<SearchAdapter.ViewHolder> {

    private final LayoutInflater layoutInflater;
    private List<Companies> companiesList;
    private final Context context;
    private final OnCompanySelectedListener mListener;

    public SearchAdapter(Context context, int layoutResource, List<Companies> companiesList, OnCompanySelectedListener listener) {
        this.context = context;
        this.layoutInflater = LayoutInflater.from(context);
        this.companiesList = companiesList;
        mListener = listener;
    }


    @Override
    public SearchAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        // Rows are always inflated from the adapter_search layout.
        View tempView = layoutInflater.inflate(R.layout.adapter_search,parent,false);

        ViewHolder viewHolder = new ViewHolder(tempView);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {

        Companies company = companiesList.get(position);

        Picasso.with(context).load(company.getCompanyImageUrl()).error(R.mipmap.placeholder).placeholder(R.mipmap.placeholder).into(holder.ivCompanyImage);

        holder.tvCompanyName.setText(company.getCompanyName());
        holder.tvCompanyDesc.setText(company.getCompanyDetails());

    }

    @Override
    public int getItemCount() {
        // A null list reports zero rows, so the RecyclerView draws nothing instead of failing.
        return companiesList != null ? companiesList.size() : 0;
    }

    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        final ImageView ivCompanyImage;
        final TextView tvCompanyName;
        final TextView tvCompanyDesc;

        /**
         * Child views are looked up once per holder, and the holder registers itself as the click
         * handler for the whole item view.
         */
        public ViewHolder(View v){
            super(v);
            ivCompanyImage = v.findViewById(R.id.iv_companyImage);
            tvCompanyName= v.findViewById(R.id.tv_companyName);
            tvCompanyDesc= v.findViewById(R.id.tv_companyDesc);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            MultiClickPreventer.preventMultiClick(v);
            // getLayoutPosition gives the position as currently drawn, which is the row the user
            // tapped. The same index is used both to look up the company and as the position
            // passed to the listener.
            Companies company = companiesList.get(getLayoutPosition());
            mListener.onSelectCompany(company,getLayoutPosition());
        }
    }
}

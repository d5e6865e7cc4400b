/*
 * Callback that receives a chosen Companies object together with its position.
 */
package com.dratelin.weddingapp.Objects.Listeners;

import com.dratelin.weddingapp.Objects.Model.Companies;

public interface OnCompanySelectedListener {

    void onSelectCompany(Companies companies, int position);
}

/*
 * Builds a fixed table from place names to flag drawable resource ids, filled once in a static
 * initializer when the class is first used. Callers call get on the public map and receive an
 * Integer resource id, or null when that exact name is absent. Many places share one drawable, so
 * the values are not unique and a flag cannot be traced back to one name.
 */
package unnamed;

import com.syvorio.hamradio.nkccluster.R;

import java.util.HashMap;
import java.util.Map;

/**
 * Final, so it cannot be subclassed; all it offers is the static map below.
 */
public final class CountryFlags {
    /**
     * Raw-typed map with String names as keys and autoboxed Integer ids from R.drawable as values.
     * The reference is final, but the map stays mutable, so any caller can put or remove entries.
     * Keys are matched exactly, case, spaces and punctuation included.
     */
    public static final Map flagsByCountry = new HashMap();
    
    static {
        // Entries are listed in case-sensitive alphabetical order, uppercase before lowercase, so
        // "DPR of Korea" precedes "Dem. Rep. of the Congo" and "ITU HQ" precedes "Iceland".
        // HashMap ignores this order; it only helps spot a repeated key, and a repeated put would
        // silently replace the earlier id.
        flagsByCountry.put("Afghanistan", R.drawable.flag_af);
        // Shares flag_it with Italy, Sardinia and Sicily.
        flagsByCountry.put("African Italy", R.drawable.flag_it);
        // flag_mp is also used by Mauritius and Rodriguez Island.
        flagsByCountry.put("Agalega & St. Brandon", R.drawable.flag_mp);
        // flag_ala has a longer suffix than the usual two letters, as do flag_itu, flag_pal,
        // flag_smom and flag_unn. Every name referenced here must exist as a drawable, or R will
        // not compile.
        flagsByCountry.put("Aland Islands", R.drawable.flag_ala);
        // One of four keys on flag_us, with Hawaii, Kure Island and United States.
        flagsByCountry.put("Alaska", R.drawable.flag_us);
        flagsByCountry.put("Albania", R.drawable.flag_al);
        // Drawable suffixes do not follow the name's initials: Algeria uses flag_ag and Austria
        // flag_au, while Australia uses flag_as. Each id must be checked against this table, never
        // built from the name.
        flagsByCountry.put("Algeria", R.drawable.flag_ag);
        flagsByCountry.put("American Samoa", R.drawable.flag_aq);
        // Six keys use flag_fs: this one, Crozet Island, Glorioso Islands, Juan de Nova, Europa,
        // Kerguelen Islands and Tromelin Island.
        flagsByCountry.put("Amsterdam & St. Paul Is.", R.drawable.flag_fs);
        // flag_in also serves India and Lakshadweep Islands.
        flagsByCountry.put("Andaman & Nicobar Is.", R.drawable.flag_in);
        flagsByCountry.put("Andorra", R.drawable.flag_an);
        flagsByCountry.put("Angola", R.drawable.flag_ao);
        flagsByCountry.put("Anguilla", R.drawable.flag_av);
        // Shares flag_ek with Equatorial Guinea.
        flagsByCountry.put("Annobon Island", R.drawable.flag_ek);
        flagsByCountry.put("Antigua & Barbuda", R.drawable.flag_ac);
        flagsByCountry.put("Argentina", R.drawable.flag_ar);
        flagsByCountry.put("Armenia", R.drawable.flag_am);
        flagsByCountry.put("Aruba", R.drawable.flag_aa);
        // flag_sh covers this key, St. Helena, and Tristan da Cunha & Gough.
        flagsByCountry.put("Ascension Island", R.drawable.flag_sh);
        // Russia appears only as split entries. Asiatic Russia, European Russia, Franz Josef Land
        // and Kaliningrad all use flag_rs, and there is no plain "Russia" key, so that lookup
        // returns null.
        flagsByCountry.put("Asiatic Russia", R.drawable.flag_rs);
        // Turkey likewise has only Asiatic and European keys, both on flag_tu, so a lookup of
        // "Turkey" alone finds nothing.
        flagsByCountry.put("Asiatic Turkey", R.drawable.flag_tu);
        // flag_nz is also used by Kermadec Islands, New Zealand and Tokelau Islands.
        flagsByCountry.put("Auckland & Campbell Is.", R.drawable.flag_nz);
        // flag_fp is shared with French Polynesia and Marquesas Islands.
        flagsByCountry.put("Austral Islands", R.drawable.flag_fp);
        // Six keys use flag_as: Australia, Cocos (Keeling) Islands, Lord Howe Island, Macquarie
        // Island, Mellish Reef and Willis Island.
        flagsByCountry.put("Australia", R.drawable.flag_as);
        flagsByCountry.put("Austria", R.drawable.flag_au);
        // Shares flag_ve with Venezuela.
        flagsByCountry.put("Aves Island", R.drawable.flag_ve);
        flagsByCountry.put("Azerbaijan", R.drawable.flag_aj);
        // flag_po also serves Madeira Islands and Portugal.
        flagsByCountry.put("Azores", R.drawable.flag_po);
        flagsByCountry.put("Bahamas", R.drawable.flag_bf);
        flagsByCountry.put("Bahrain", R.drawable.flag_ba);
        // Five keys point at flag_um: Baker & Howland, Johnston, Kingman Reef, Midway and Palmyra
        // & Jarvis. None of them uses flag_us.
        flagsByCountry.put("Baker & Howland Islands", R.drawable.flag_um);
        // flag_sp is shared by Balearic Islands, Canary Islands, Ceuta & Melilla and Spain.
        flagsByCountry.put("Balearic Islands", R.drawable.flag_sp);
        // flag_kr goes to Banaba Island and to Central, Eastern and Western Kiribati. There is no
        // plain "Kiribati" key.
        flagsByCountry.put("Banaba Island", R.drawable.flag_kr);
        flagsByCountry.put("Bangladesh", R.drawable.flag_bg);
        flagsByCountry.put("Barbados", R.drawable.flag_bb);
        flagsByCountry.put("Belarus", R.drawable.flag_bo);
        flagsByCountry.put("Belgium", R.drawable.flag_be);
        flagsByCountry.put("Belize", R.drawable.flag_bh);
        flagsByCountry.put("Benin", R.drawable.flag_bn);
        flagsByCountry.put("Bermuda", R.drawable.flag_bd);
        flagsByCountry.put("Bhutan", R.drawable.flag_bt);
        flagsByCountry.put("Bolivia", R.drawable.flag_bl);
        // flag_nl also covers Netherlands and Saba & St. Eustatius.
        flagsByCountry.put("Bonaire", R.drawable.flag_nl);
        flagsByCountry.put("Bosnia-Herzegovina", R.drawable.flag_bk);
        flagsByCountry.put("Botswana", R.drawable.flag_bc);
        flagsByCountry.put("Bouvet", R.drawable.flag_bv);
        // Brazil, Fernando de Noronha, and Trindade & Martim Vaz share flag_br.
        flagsByCountry.put("Brazil", R.drawable.flag_br);
        flagsByCountry.put("British Virgin Islands", R.drawable.flag_vi);
        flagsByCountry.put("Brunei Darussalam", R.drawable.flag_bx);
        flagsByCountry.put("Bulgaria", R.drawable.flag_bu);
        flagsByCountry.put("Burkina Faso", R.drawable.flag_uv);
        flagsByCountry.put("Burundi", R.drawable.flag_by);
        flagsByCountry.put("Cambodia", R.drawable.flag_cb);
        flagsByCountry.put("Cameroon", R.drawable.flag_cm);
        // Shares flag_ca with Sable Island.
        flagsByCountry.put("Canada", R.drawable.flag_ca);
        flagsByCountry.put("Canary Islands", R.drawable.flag_sp);
        flagsByCountry.put("Cape Verde", R.drawable.flag_cv);
        flagsByCountry.put("Cayman Islands", R.drawable.flag_cj);
        flagsByCountry.put("Central African Republic", R.drawable.flag_ct);
        flagsByCountry.put("Central Kiribati", R.drawable.flag_kr);
        flagsByCountry.put("Ceuta & Melilla", R.drawable.flag_sp);
        flagsByCountry.put("Chad", R.drawable.flag_cd);
        // flag_ci serves Chile, Easter Island, Juan Fernandez Islands, and San Felix & San
        // Ambrosio.
        flagsByCountry.put("Chile", R.drawable.flag_ci);
        flagsByCountry.put("China", R.drawable.flag_ch);
        flagsByCountry.put("Christmas Island", R.drawable.flag_kt);
        flagsByCountry.put("Clipperton Island", R.drawable.flag_ip);
        flagsByCountry.put("Cocos (Keeling) Islands", R.drawable.flag_as);
        // flag_co is shared with Malpelo Island and San Andres & Providencia.
        flagsByCountry.put("Colombia", R.drawable.flag_co);
        flagsByCountry.put("Comoros", R.drawable.flag_cn);
        // Conway Reef, Fiji and Rotuma Island share flag_fj.
        flagsByCountry.put("Conway Reef", R.drawable.flag_fj);
        // flag_fr is the most shared drawable, with seven keys: Corsica, France, French Guiana,
        // Guadeloupe, Martinique, Mayotte and Reunion Island.
        flagsByCountry.put("Corsica", R.drawable.flag_fr);
        flagsByCountry.put("Costa Rica", R.drawable.flag_cs);
        flagsByCountry.put("Cote d'Ivoire", R.drawable.flag_iv);
        // flag_gr serves Crete, Dodecanese, Greece and Mount Athos.
        flagsByCountry.put("Crete", R.drawable.flag_gr);
        flagsByCountry.put("Croatia", R.drawable.flag_hr);
        flagsByCountry.put("Crozet Island", R.drawable.flag_fs);
        flagsByCountry.put("Cuba", R.drawable.flag_cu);
        flagsByCountry.put("Curacao", R.drawable.flag_cc);
        flagsByCountry.put("Cyprus", R.drawable.flag_cy);
        flagsByCountry.put("Czech Republic", R.drawable.flag_ez);
        flagsByCountry.put("DPR of Korea", R.drawable.flag_kn);
        flagsByCountry.put("Dem. Rep. of the Congo", R.drawable.flag_cg);
        flagsByCountry.put("Denmark", R.drawable.flag_da);
        // Shares flag_rq with Puerto Rico.
        flagsByCountry.put("Desecheo Island", R.drawable.flag_rq);
        flagsByCountry.put("Djibouti", R.drawable.flag_dj);
        flagsByCountry.put("Dodecanese", R.drawable.flag_gr);
        flagsByCountry.put("Dominica", R.drawable.flag_do);
        flagsByCountry.put("Dominican Republic", R.drawable.flag_dr);
        // Shares flag_pc with Pitcairn Island.
        flagsByCountry.put("Ducie Island", R.drawable.flag_pc);
        // East and West Malaysia both use flag_my, and there is no plain "Malaysia" key.
        flagsByCountry.put("East Malaysia", R.drawable.flag_my);
        flagsByCountry.put("Easter Island", R.drawable.flag_ci);
        flagsByCountry.put("Eastern Kiribati", R.drawable.flag_kr);
        // Shares flag_ec with Galapagos Islands.
        flagsByCountry.put("Ecuador", R.drawable.flag_ec);
        flagsByCountry.put("Egypt", R.drawable.flag_eg);
        flagsByCountry.put("El Salvador", R.drawable.flag_es);
        // England, Northern Ireland, Scotland and Wales all map to flag_uk, and there is no
        // "United Kingdom" key.
        flagsByCountry.put("England", R.drawable.flag_uk);
        flagsByCountry.put("Equatorial Guinea", R.drawable.flag_ek);
        flagsByCountry.put("Eritrea", R.drawable.flag_er);
        flagsByCountry.put("Estonia", R.drawable.flag_en);
        flagsByCountry.put("Ethiopia", R.drawable.flag_et);
        flagsByCountry.put("European Russia", R.drawable.flag_rs);
        flagsByCountry.put("European Turkey", R.drawable.flag_tu);
        flagsByCountry.put("Falkland Islands", R.drawable.flag_fk);
        flagsByCountry.put("Faroe Islands", R.drawable.flag_fo);
        flagsByCountry.put("Fed. Rep. of Germany", R.drawable.flag_gm);
        flagsByCountry.put("Fernando de Noronha", R.drawable.flag_br);
        flagsByCountry.put("Fiji", R.drawable.flag_fj);
        flagsByCountry.put("Finland", R.drawable.flag_fi);
        flagsByCountry.put("France", R.drawable.flag_fr);
        flagsByCountry.put("Franz Josef Land", R.drawable.flag_rs);
        flagsByCountry.put("French Guiana", R.drawable.flag_fr);
        flagsByCountry.put("French Polynesia", R.drawable.flag_fp);
        flagsByCountry.put("Gabon", R.drawable.flag_gb);
        flagsByCountry.put("Galapagos Islands", R.drawable.flag_ec);
        flagsByCountry.put("Georgia", R.drawable.flag_gg);
        flagsByCountry.put("Ghana", R.drawable.flag_gh);
        flagsByCountry.put("Gibraltar", R.drawable.flag_gi);
        flagsByCountry.put("Glorioso Islands", R.drawable.flag_fs);
        flagsByCountry.put("Greece", R.drawable.flag_gr);
        flagsByCountry.put("Greenland", R.drawable.flag_gl);
        flagsByCountry.put("Grenada", R.drawable.flag_gj);
        flagsByCountry.put("Guadeloupe", R.drawable.flag_fr);
        flagsByCountry.put("Guam", R.drawable.flag_gq);
        flagsByCountry.put("Guatemala", R.drawable.flag_gt);
        flagsByCountry.put("Guernsey", R.drawable.flag_gk);
        flagsByCountry.put("Guinea", R.drawable.flag_gv);
        flagsByCountry.put("Guinea-Bissau", R.drawable.flag_pu);
        flagsByCountry.put("Guyana", R.drawable.flag_gy);
        flagsByCountry.put("Haiti", R.drawable.flag_ha);
        flagsByCountry.put("Hawaii", R.drawable.flag_us);
        flagsByCountry.put("Heard Island", R.drawable.flag_hm);
        flagsByCountry.put("Honduras", R.drawable.flag_ho);
        flagsByCountry.put("Hong Kong", R.drawable.flag_hk);
        flagsByCountry.put("Hungary", R.drawable.flag_hu);
        // flag_itu is used by this key only.
        flagsByCountry.put("ITU HQ", R.drawable.flag_itu);
        flagsByCountry.put("Iceland", R.drawable.flag_ic);
        flagsByCountry.put("India", R.drawable.flag_in);
        flagsByCountry.put("Indonesia", R.drawable.flag_id);
        flagsByCountry.put("Iran", R.drawable.flag_ir);
        flagsByCountry.put("Iraq", R.drawable.flag_iz);
        flagsByCountry.put("Ireland", R.drawable.flag_ei);
        flagsByCountry.put("Isle of Man", R.drawable.flag_im);
        flagsByCountry.put("Israel", R.drawable.flag_is);
        flagsByCountry.put("Italy", R.drawable.flag_it);
        flagsByCountry.put("Jamaica", R.drawable.flag_jm);
        flagsByCountry.put("Jan Mayen", R.drawable.flag_jn);
        // Japan, Minami Torishima and Ogasawara share flag_ja.
        flagsByCountry.put("Japan", R.drawable.flag_ja);
        flagsByCountry.put("Jersey", R.drawable.flag_je);
        flagsByCountry.put("Johnston Island", R.drawable.flag_um);
        flagsByCountry.put("Jordan", R.drawable.flag_jo);
        flagsByCountry.put("Juan Fernandez Islands", R.drawable.flag_ci);
        flagsByCountry.put("Juan de Nova, Europa", R.drawable.flag_fs);
        flagsByCountry.put("Kaliningrad", R.drawable.flag_rs);
        flagsByCountry.put("Kazakhstan", R.drawable.flag_kz);
        flagsByCountry.put("Kenya", R.drawable.flag_ke);
        flagsByCountry.put("Kerguelen Islands", R.drawable.flag_fs);
        flagsByCountry.put("Kermadec Islands", R.drawable.flag_nz);
        flagsByCountry.put("Kingman Reef", R.drawable.flag_um);
        // The key is spelled "Kosova" and must be looked up in exactly that form.
        flagsByCountry.put("Kosova", R.drawable.flag_kv);
        flagsByCountry.put("Kure Island", R.drawable.flag_us);
        flagsByCountry.put("Kuwait", R.drawable.flag_ku);
        flagsByCountry.put("Kyrgyzstan", R.drawable.flag_kg);
        flagsByCountry.put("Lakshadweep Islands", R.drawable.flag_in);
        flagsByCountry.put("Laos", R.drawable.flag_la);
        flagsByCountry.put("Latvia", R.drawable.flag_lg);
        flagsByCountry.put("Lebanon", R.drawable.flag_le);
        flagsByCountry.put("Lesotho", R.drawable.flag_lt);
        flagsByCountry.put("Liberia", R.drawable.flag_li);
        flagsByCountry.put("Libya", R.drawable.flag_ly);
        flagsByCountry.put("Liechtenstein", R.drawable.flag_ls);
        flagsByCountry.put("Lithuania", R.drawable.flag_lh);
        flagsByCountry.put("Lord Howe Island", R.drawable.flag_as);
        flagsByCountry.put("Luxembourg", R.drawable.flag_lu);
        flagsByCountry.put("Macao", R.drawable.flag_mc);
        flagsByCountry.put("Macedonia", R.drawable.flag_mk);
        flagsByCountry.put("Macquarie Island", R.drawable.flag_as);
        flagsByCountry.put("Madagascar", R.drawable.flag_ma);
        flagsByCountry.put("Madeira Islands", R.drawable.flag_po);
        flagsByCountry.put("Malawi", R.drawable.flag_mi);
        flagsByCountry.put("Maldives", R.drawable.flag_mv);
        flagsByCountry.put("Mali", R.drawable.flag_ml);
        flagsByCountry.put("Malpelo Island", R.drawable.flag_co);
        flagsByCountry.put("Malta", R.drawable.flag_mt);
        flagsByCountry.put("Mariana Islands", R.drawable.flag_cq);
        flagsByCountry.put("Marquesas Islands", R.drawable.flag_fp);
        flagsByCountry.put("Marshall Islands", R.drawable.flag_rm);
        flagsByCountry.put("Martinique", R.drawable.flag_fr);
        flagsByCountry.put("Mauritania", R.drawable.flag_mr);
        flagsByCountry.put("Mauritius", R.drawable.flag_mp);
        flagsByCountry.put("Mayotte", R.drawable.flag_fr);
        flagsByCountry.put("Mellish Reef", R.drawable.flag_as);
        flagsByCountry.put("Mexico", R.drawable.flag_mx);
        flagsByCountry.put("Micronesia", R.drawable.flag_fm);
        flagsByCountry.put("Midway Island", R.drawable.flag_um);
        flagsByCountry.put("Minami Torishima", R.drawable.flag_ja);
        flagsByCountry.put("Moldova", R.drawable.flag_md);
        flagsByCountry.put("Monaco", R.drawable.flag_mn);
        flagsByCountry.put("Mongolia", R.drawable.flag_mg);
        flagsByCountry.put("Montenegro", R.drawable.flag_mj);
        flagsByCountry.put("Montserrat", R.drawable.flag_mh);
        flagsByCountry.put("Morocco", R.drawable.flag_mo);
        flagsByCountry.put("Mount Athos", R.drawable.flag_gr);
        flagsByCountry.put("Mozambique", R.drawable.flag_mz);
        flagsByCountry.put("Myanmar", R.drawable.flag_bm);
        flagsByCountry.put("Namibia", R.drawable.flag_wa);
        flagsByCountry.put("Nauru", R.drawable.flag_nr);
        flagsByCountry.put("Navassa Island", R.drawable.flag_bq);
        flagsByCountry.put("Nepal", R.drawable.flag_np);
        flagsByCountry.put("Netherlands", R.drawable.flag_nl);
        flagsByCountry.put("New Caledonia", R.drawable.flag_nc);
        flagsByCountry.put("New Zealand", R.drawable.flag_nz);
        flagsByCountry.put("Nicaragua", R.drawable.flag_nu);
        flagsByCountry.put("Niger", R.drawable.flag_ng);
        flagsByCountry.put("Nigeria", R.drawable.flag_ni);
        flagsByCountry.put("Niue", R.drawable.flag_ne);
        flagsByCountry.put("Norfolk Island", R.drawable.flag_nf);
        // North and South Cook Islands share flag_cw.
        flagsByCountry.put("North Cook Islands", R.drawable.flag_cw);
        flagsByCountry.put("Northern Ireland", R.drawable.flag_uk);
        // Shares flag_no with Peter 1 Island.
        flagsByCountry.put("Norway", R.drawable.flag_no);
        flagsByCountry.put("Ogasawara", R.drawable.flag_ja);
        flagsByCountry.put("Oman", R.drawable.flag_mu);
        flagsByCountry.put("Pakistan", R.drawable.flag_pk);
        flagsByCountry.put("Palau", R.drawable.flag_ps);
        flagsByCountry.put("Palestine", R.drawable.flag_pal);
        flagsByCountry.put("Palmyra & Jarvis Islands", R.drawable.flag_um);
        flagsByCountry.put("Panama", R.drawable.flag_pm);
        flagsByCountry.put("Papua New Guinea", R.drawable.flag_pp);
        flagsByCountry.put("Paraguay", R.drawable.flag_pa);
        flagsByCountry.put("Peru", R.drawable.flag_pe);
        flagsByCountry.put("Peter 1 Island", R.drawable.flag_no);
        flagsByCountry.put("Philippines", R.drawable.flag_rp);
        flagsByCountry.put("Pitcairn Island", R.drawable.flag_pc);
        flagsByCountry.put("Poland", R.drawable.flag_pl);
        flagsByCountry.put("Portugal", R.drawable.flag_po);
        // Shares flag_tw with Taiwan.
        flagsByCountry.put("Pratas Island", R.drawable.flag_tw);
        flagsByCountry.put("Puerto Rico", R.drawable.flag_rq);
        flagsByCountry.put("Qatar", R.drawable.flag_qa);
        flagsByCountry.put("Republic of Korea", R.drawable.flag_ks);
        flagsByCountry.put("Republic of South Sudan", R.drawable.flag_od);
        flagsByCountry.put("Republic of the Congo", R.drawable.flag_cf);
        flagsByCountry.put("Reunion Island", R.drawable.flag_fr);
        flagsByCountry.put("Rodriguez Island", R.drawable.flag_mp);
        flagsByCountry.put("Romania", R.drawable.flag_ro);
        flagsByCountry.put("Rotuma Island", R.drawable.flag_fj);
        flagsByCountry.put("Rwanda", R.drawable.flag_rw);
        flagsByCountry.put("Saba & St. Eustatius", R.drawable.flag_nl);
        flagsByCountry.put("Sable Island", R.drawable.flag_ca);
        flagsByCountry.put("Samoa", R.drawable.flag_ws);
        flagsByCountry.put("San Andres & Providencia", R.drawable.flag_co);
        flagsByCountry.put("San Felix & San Ambrosio", R.drawable.flag_ci);
        flagsByCountry.put("San Marino", R.drawable.flag_sm);
        flagsByCountry.put("Sao Tome & Principe", R.drawable.flag_tp);
        flagsByCountry.put("Sardinia", R.drawable.flag_it);
        flagsByCountry.put("Saudi Arabia", R.drawable.flag_sa);
        flagsByCountry.put("Scotland", R.drawable.flag_uk);
        flagsByCountry.put("Senegal", R.drawable.flag_sg);
        flagsByCountry.put("Serbia", R.drawable.flag_ri);
        flagsByCountry.put("Seychelles", R.drawable.flag_se);
        flagsByCountry.put("Sicily", R.drawable.flag_it);
        flagsByCountry.put("Sierra Leone", R.drawable.flag_sl);
        flagsByCountry.put("Singapore", R.drawable.flag_sn);
        flagsByCountry.put("Sint Maarten", R.drawable.flag_sk);
        flagsByCountry.put("Slovak Republic", R.drawable.flag_lo);
        flagsByCountry.put("Slovenia", R.drawable.flag_si);
        // Shares flag_bp with Temotu Province.
        flagsByCountry.put("Solomon Islands", R.drawable.flag_bp);
        flagsByCountry.put("Somalia", R.drawable.flag_so);
        flagsByCountry.put("South Africa", R.drawable.flag_sf);
        flagsByCountry.put("South Cook Islands", R.drawable.flag_cw);
        // South Georgia Island and South Sandwich Islands both use flag_sx.
        flagsByCountry.put("South Georgia Island", R.drawable.flag_sx);
        flagsByCountry.put("South Sandwich Islands", R.drawable.flag_sx);
        flagsByCountry.put("Sov Mil Order of Malta", R.drawable.flag_smom);
        flagsByCountry.put("Spain", R.drawable.flag_sp);
        flagsByCountry.put("Sri Lanka", R.drawable.flag_ce);
        flagsByCountry.put("St. Barthelemy", R.drawable.flag_tb);
        flagsByCountry.put("St. Helena", R.drawable.flag_sh);
        flagsByCountry.put("St. Kitts & Nevis", R.drawable.flag_sc);
        flagsByCountry.put("St. Lucia", R.drawable.flag_st);
        flagsByCountry.put("St. Martin", R.drawable.flag_rn);
        flagsByCountry.put("St. Pierre & Miquelon", R.drawable.flag_sb);
        flagsByCountry.put("St. Vincent", R.drawable.flag_vc);
        flagsByCountry.put("Sudan", R.drawable.flag_su);
        flagsByCountry.put("Suriname", R.drawable.flag_ns);
        flagsByCountry.put("Svalbard", R.drawable.flag_sv);
        flagsByCountry.put("Swains Island", R.drawable.flag_tl);
        flagsByCountry.put("Swaziland", R.drawable.flag_wz);
        flagsByCountry.put("Sweden", R.drawable.flag_sw);
        flagsByCountry.put("Switzerland", R.drawable.flag_sz);
        flagsByCountry.put("Syria", R.drawable.flag_sy);
        flagsByCountry.put("Taiwan", R.drawable.flag_tw);
        flagsByCountry.put("Tajikistan", R.drawable.flag_ti);
        flagsByCountry.put("Tanzania", R.drawable.flag_tz);
        flagsByCountry.put("Temotu Province", R.drawable.flag_bp);
        flagsByCountry.put("Thailand", R.drawable.flag_th);
        flagsByCountry.put("The Gambia", R.drawable.flag_ga);
        // The key has spaces around its hyphen, "Timor - Leste", so a lookup must include them.
        flagsByCountry.put("Timor - Leste", R.drawable.flag_tt);
        flagsByCountry.put("Togo", R.drawable.flag_to);
        flagsByCountry.put("Tokelau Islands", R.drawable.flag_nz);
        flagsByCountry.put("Tonga", R.drawable.flag_tn);
        flagsByCountry.put("Trindade & Martim Vaz", R.drawable.flag_br);
        flagsByCountry.put("Trinidad & Tobago", R.drawable.flag_td);
        flagsByCountry.put("Tristan da Cunha & Gough", R.drawable.flag_sh);
        flagsByCountry.put("Tromelin Island", R.drawable.flag_fs);
        flagsByCountry.put("Tunisia", R.drawable.flag_ts);
        flagsByCountry.put("Turkmenistan", R.drawable.flag_tx);
        flagsByCountry.put("Turks & Caicos Islands", R.drawable.flag_tk);
        flagsByCountry.put("Tuvalu", R.drawable.flag_tv);
        // Has its own drawable and shares neither flag_uk nor flag_cy.
        flagsByCountry.put("UK Base Areas on Cyprus", R.drawable.flag_ax);
        flagsByCountry.put("US Virgin Islands", R.drawable.flag_vq);
        flagsByCountry.put("Uganda", R.drawable.flag_ug);
        flagsByCountry.put("Ukraine", R.drawable.flag_up);
        flagsByCountry.put("United Arab Emirates", R.drawable.flag_ae);
        // United Nations HQ and Vienna Intl Ctr share flag_unn.
        flagsByCountry.put("United Nations HQ", R.drawable.flag_unn);
        flagsByCountry.put("United States", R.drawable.flag_us);
        flagsByCountry.put("Uruguay", R.drawable.flag_uy);
        flagsByCountry.put("Uzbekistan", R.drawable.flag_uz);
        flagsByCountry.put("Vanuatu", R.drawable.flag_nh);
        flagsByCountry.put("Vatican City", R.drawable.flag_vt);
        flagsByCountry.put("Venezuela", R.drawable.flag_ve);
        flagsByCountry.put("Vienna Intl Ctr", R.drawable.flag_unn);
        flagsByCountry.put("Vietnam", R.drawable.flag_vm);
        flagsByCountry.put("Wake Island", R.drawable.flag_wq);
        flagsByCountry.put("Wales", R.drawable.flag_uk);
        flagsByCountry.put("Wallis & Futuna Islands", R.drawable.flag_wf);
        flagsByCountry.put("West Malaysia", R.drawable.flag_my);
        flagsByCountry.put("Western Kiribati", R.drawable.flag_kr);
        flagsByCountry.put("Western Sahara", R.drawable.flag_wi);
        flagsByCountry.put("Willis Island", R.drawable.flag_as);
        flagsByCountry.put("Yemen", R.drawable.flag_ym);
        flagsByCountry.put("Zambia", R.drawable.flag_za);
        // Last entry. Class initialization finishes this block before any caller can read the map,
        // so readers always see the full table.
        flagsByCountry.put("Zimbabwe", R.drawable.flag_zi);
    }
}

/*
 * Renders one row per deposit record from maps of server fields: deposited and earned points, days
 * and hours, deposit time and withdrawal state. getView reuses the row widgets through the Holder
 * tag and turns fourteen-character timestamps into "yy-MM-dd HH:mm:ss" text. It uses frozen_flag
 * to switch each row between its two states. Values are read with toString, so every key read for
 * a row must be present in its map.
 */
package com.renmefen.llh.Base;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.renmefen.llh.R;

import java.util.ArrayList;
import java.util.HashMap;

public class BaseLcxq extends BaseAdapter
{
	private Context context;
	private ArrayList<HashMap<String, Object>> list;
	private LayoutInflater layoutInflater;
	/**
	 * Points at the Holder of the row being built, and is overwritten on every getView call.
	 */
	private Holder holder;

	public BaseLcxq(Context context, ArrayList<HashMap<String, Object>> list)
	{
		this.context = context;
		this.list = list;
		layoutInflater = (LayoutInflater) this.context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public int getCount()
	{
		return list.size();
	}

	@Override
	public Object getItem(int position)
	{
		return list.get(position);
	}

	@Override
	public long getItemId(int position)
	{
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		if (convertView != null)
		{
			holder = (Holder) convertView.getTag();
		}
		else
		{
			// Inflated only for a new row; the nine lookups below then run once, and later calls
			// reuse them through the tag.
			convertView = layoutInflater.inflate(R.layout.base_lcxq_info, null);
			holder = new Holder();
			
			holder.tv_lcxq_info_jf = (TextView) convertView
					.findViewById(R.id.tv_lcxq_info_jf);
			holder.tv_lcxq_info_hl = (TextView) convertView
					.findViewById(R.id.tv_lcxq_info_hl);
			holder.tv_lcxq_info_lcts = (TextView) convertView
					.findViewById(R.id.tv_lcxq_info_lcts);
			holder.tv_lcxq_info_ycsj = (TextView) convertView
					.findViewById(R.id.tv_lcxq_info_ycsj);
			holder.tv_lcxq_info_zq = (TextView) convertView
					.findViewById(R.id.tv_lcxq_info_zq);
			holder.img_lcxq_info = (ImageView) convertView
					.findViewById(R.id.img_lcxq_info);
			holder.tv_lcxq_info_crsj = (TextView) convertView
					.findViewById(R.id.tv_lcxq_info_crsj);
			holder.lcxq_info_zqsj = (TextView) convertView
					.findViewById(R.id.lcxq_info_zqsj);
			holder.tv_lcxq_info_zqsj = (TextView) convertView
					.findViewById(R.id.tv_lcxq_info_zqsj);
			convertView.setTag(holder);
		}
		HashMap<String, Object> hm = list.get(position);
		
		if(hm!=null)
		{
			// Each number is shown with its unit appended; for example, deposit_points "500" shows
			// as "500积分" and daynum "30" shows as "30天".
			holder.tv_lcxq_info_jf.setText(hm.get("deposit_points").toString()+"积分");
			
			String imcome_points = hm.get("imcome_points").toString();
			// An empty income value is shown as "0积分" instead of a bare unit.
			if(imcome_points.equals(""))
			{
				imcome_points="0";
			}
			holder.tv_lcxq_info_hl.setText(imcome_points+"积分");
			holder.tv_lcxq_info_lcts.setText(hm.get("daynum").toString()+"天");
			holder.tv_lcxq_info_ycsj.setText(hm.get("hournum").toString()+"小时");
			
			//处理存入时间(开户时间),灰色部分:14-05-15 09:25:16
			String deposit_time = hm.get("deposit_time").toString();
			// Keeps characters 2 to 13 of a 14-character value, e.g. "20140515092516" becomes
			// "14-05-15 09:25:16"; a shorter value is shown as it is.
			if (deposit_time.length() >= 14)
			deposit_time = deposit_time.substring(2, 4)+"-"+deposit_time.substring(4, 6)+"-"+deposit_time.substring(6, 8)+" "+
						   deposit_time.substring(8, 10)+":"+deposit_time.substring(10, 12)+":"+deposit_time.substring(12, 14);
			holder.tv_lcxq_info_crsj.setText(deposit_time);
			
			hm.get("finance_id").toString();
			
			// Only the exact string "1" takes the first branch; any other value is shown as
			// withdrawn.
			final String frozen_flag = hm.get("frozen_flag").toString();	
			
			//1未支取　0支取
			if(frozen_flag.equals("1"))
			{
				holder.tv_lcxq_info_zq.setText("支取");
				holder.img_lcxq_info.setImageResource(R.drawable.zhiqu);
				// The withdrawal time label and value are hidden here and shown again in the other
				// branch, which a recycled row needs, or it would keep the visibility of the row
				// it last showed.
				holder.lcxq_info_zqsj.setVisibility(View.GONE);
				holder.tv_lcxq_info_zqsj.setVisibility(View.GONE);
			}
			else
			{
				holder.tv_lcxq_info_zq.setText("已支取");
				// out_time is read only in this branch, so records not yet withdrawn need no
				// out_time key.
				holder.img_lcxq_info.setImageResource(R.drawable.weizhiqu);
				//处理支取时间 灰色字：14-05-29 08:25:16
				String out_time = hm.get("out_time").toString();
				// Same 14-character layout as deposit_time; a shorter value is shown as it is.
				if (out_time.length() >= 14)
				out_time = out_time.substring(2, 4)+"-"+out_time.substring(4, 6)+"-"+out_time.substring(6, 8)+" "+
						   out_time.substring(8, 10)+":"+out_time.substring(10, 12)+":"+out_time.substring(12, 14);
				
				holder.tv_lcxq_info_zqsj.setText(out_time);
				holder.lcxq_info_zqsj.setVisibility(View.VISIBLE);
				holder.tv_lcxq_info_zqsj.setVisibility(View.VISIBLE);
			}
			
			
			holder.img_lcxq_info.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					frozen_flag.equals("1");
				}
			});
			
			
			//测试代码:
			holder.tv_lcxq_info_zq.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					
					System.out.println("\\\\\\\\\\");
				}
			});
		}		
		return convertView;
	}

	/**
	 * Caches a row's nine widgets so that findViewById runs only when the row is first inflated.
	 */
	private class Holder
	{
		TextView tv_lcxq_info_jf; // 存入积分
		TextView tv_lcxq_info_hl; // 获利
		TextView tv_lcxq_info_lcts; // 理财天数
		TextView tv_lcxq_info_ycsj; // 预存时间
		TextView tv_lcxq_info_zq; // 支取
		ImageView img_lcxq_info; // 图片
		TextView tv_lcxq_info_crsj; // 存入时间
		TextView lcxq_info_zqsj; // "支取时间"
		TextView tv_lcxq_info_zqsj; // 支取时间
	}
}

/*
 * Binds a list of Person items to card rows in a RecyclerView. Each row shows a name, an age text,
 * a tinted photo and an optional button. The adapter keeps one click listener, set by
 * setButtonPressListener, and hands it to every holder whose item has button text. The holder then
 * forwards its button clicks to that listener. The button's tag carries the item's tagButton, so
 * the shared listener can tell the rows apart.
 */
package cyledex.net.synctuneswirelessnew.common;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import cyledex.net.synctuneswirelessnew.R;

public class RVAdapter  extends RecyclerView.Adapter<RVAdapter.PersonViewHolder>
{
    /**
     * Shared by all rows. It must be set before rows are bound, because onBindViewHolder copies it
     * into each holder at bind time.
     */
    View.OnClickListener listener = null;


    // Provide a reference to the views for each data item
    // Complex data items may need more than one view per item, and
    // you provide access to all the views for a data item in a view holder
    public static class PersonViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener
    {
        CardView cv;
        TextView personName;
        TextView personAge;
        ImageView personPhoto;
        Button btnHelp;
        /**
         * Filled in at bind time only for rows with a button; while it is null, clicks do nothing.
         */
        View.OnClickListener listener = null;

        PersonViewHolder(View itemView)
        {
            super(itemView);
            cv = itemView.findViewById(R.id.cv);
            personName = itemView.findViewById(R.id.person_name);
            personAge = itemView.findViewById(R.id.person_age);
            personPhoto = itemView.findViewById(R.id.person_photo);

            btnHelp = itemView.findViewById(R.id.button_recyleview);
            // The holder handles its own clicks, so the real listener can be attached later during
            // binding without rewiring the button.
            btnHelp.setOnClickListener(this);
        }


        public void onClick(View v)
        {
            if(listener != null)
                listener.onClick(v);
        }
    }


    List<Person> persons = null;


    public RVAdapter(List<Person> persons)
    {
        this.persons = persons;
    }


    /**
     * Replaces only the list reference. The RecyclerView is not notified here.
     */
    public void updateList(List<Person> persons)
    {
        this.persons = persons;
    }


    /**
     * Empties the list object the caller passed in, then drops the reference, so getItemCount
     * returns 0 afterwards.
     */
    public void free()
    {
        persons.clear();
        persons = null;
    }


    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView)
    {
        super.onAttachedToRecyclerView(recyclerView);
    }


    @Override
    public PersonViewHolder onCreateViewHolder(ViewGroup viewGroup, int i)
    {
        View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item, viewGroup, false);
        return new PersonViewHolder(v);
    }


    @Override
    public void onBindViewHolder(PersonViewHolder personViewHolder, int i)
    {
        Person person = persons.get(i);
        personViewHolder.personName.setText(persons.get(i).name);
        personViewHolder.personAge.setText(persons.get(i).age);
        personViewHolder.personPhoto.setImageResource(persons.get(i).photoId);
        // The item's color tints the photo resource.
        personViewHolder.personPhoto.setColorFilter(person.color);

        if(person.buttonText != null)  //this item has visible button
        {
            personViewHolder.btnHelp.setText(person.buttonText);
            personViewHolder.btnHelp.setTag(person.tagButton);
            personViewHolder.btnHelp.setVisibility(View.VISIBLE);
            // A recycled holder keeps whatever listener an earlier bind gave it. The listener is
            // only overwritten here, never cleared.
            if(listener != null)
            {
                personViewHolder.listener = listener;
            }
        }
        else
        {
            // GONE removes the button from the layout, so rows without buttonText leave no space
            // for it.
            personViewHolder.btnHelp.setVisibility(View.GONE);
        }
    }


    @Override
    public int getItemCount()
    {
        return (persons == null) ? 0 : persons.size();
    }


    public void setButtonPressListener(View.OnClickListener l)
    {
        listener = l;
    }
}

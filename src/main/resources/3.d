Climb
Select a squirrel and press 4. At the next wall it climbs up to the top and goes on over it.
#3 one more climb